/*
 * Drives the login dialog. When the context is initialised, it preloads the saved client and user,
 * resets session state, and reads server and info data. Login or single sign-on then authenticates
 * through the user service and runs doLogon. doLogon builds the UserSession, sets the connection
 * user, picks the client and booking area, saves the login data, and pushes the next dialog. When
 * the password, sync or select dialogs return, the connection user and password are cleared so the
 * user must log in again. Sync, import and export first require a device name in offline mode.
 */
package de.ixnovo.Kai.client.anmeld;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.gang.ContextGangSelect;
import de.ixnovo.Kai.client.mandanten.ContextMandant;
import de.ixnovo.Kai.client.password.ContextPassword;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.exception.PasswordExpiredException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Sperre;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.BuckrComparator;
import de.ixnovo.Kai.shared.comparator.MandantComparator;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;

import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Stack;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CtrlAnmeld extends SubCtrl {

	/**
	 * Injected provider for the user and client services. Several methods below call it directly.
	 */
	@Autowired
	private ServiceProvider serviceProvider;

	public CtrlAnmeld() {
		super(ContextAnmeld.class);
	}

	/**
	 * Kontextinitialisierung
	 * 
	 * @param action
	 * @param newContext
	 * @throws Throwable
	 */
	public void onInitContext(B2Action action, B2DialogContext newContext) throws Throwable {
		if (newContext instanceof ContextAnmeld) {
			ContextAnmeld context = (ContextAnmeld) newContext;
			Properties props = Methods.loadLoginProperties();
			// Saved values are uppercased. getProperty defaults to "", so mandant and userid are
			// never null after this.
			context.mandant = props.getProperty("mandant", "").toUpperCase();
			context.userid = props.getProperty("userid", "").toUpperCase();
			context.password = null;

			initDialog(context);
			initUserInfo(context);
		}
	}

	/**
	 * 
	 * @param action
	 * @param newContext
	 * @throws Throwable
	 */
	public void onUpdateContext(B2Action action, B2DialogContext newContext) throws Throwable {
		if (newContext instanceof ContextAnmeld) {
			ContextAnmeld context = (ContextAnmeld) newContext;
			// Coming back from the password, sync or select dialog ends the session on the
			// connection and clears the password, which forces a new login.
			if (action.getContext() instanceof ContextPassword) {
				context.password = null;

				dc.con.setUser("", "");
			}
			else if (action.getContext() instanceof ContextSync) {
				dc.cacheManager = null;
				dc.con.setUser("", "");

				context.password = null;
			}
			//
			// Select dazwischengeschaltet
			//
			else if (action.getContext() instanceof ContextSelect) {
				// Leaving the select dialog also clears every cache on the window's context stack
				// before the cache manager is dropped.
				clearAllCaches(context.getWindow().getContextStack(), false);
				dc.cacheManager = null;

				dc.con.setUser("", "");

				context.password = null;
			// ab Menu war Mandant
			} else if (action.getContext() instanceof ContextMandant) {
				// After the client dialog, the client and booking area are chosen again. The
				// select dialog follows only if a client is now set on the session.
				initManHH(context.user, context.mandant);
				if (dc.user.getMandant() != null)
					context.getWindow().pushContext(new ContextSelect(dc));
			}
			initUserInfo(context);
		}
	}

	/**
	 * Dialog initialisieren
	 * 
	 * @param context
	 */
	private void initDialog(ContextAnmeld context) throws ServiceException {
		// Clears the previous session: global user name, inventory stack, proxy error state and
		// dc.user.
		B2DialogContext.userName = "";

		dc.clearInventarStack();

		AnlBuProxy.getInstance().resetError();
		dc.user = null;

		//
		// Version der Serveranwendung
		//
		InstanceInfo i = KaiClient.getInstance().getServiceProvider().getServerInfoService().getServerInfo3(null, Methods.getRevision());
		InstanceInfo ii = Methods.getClientInstanceInfo(i);
		context.isServerInfoVisible = ii.isShowServerInfo();

		// Version and connection string are filled only for the "client" profile; otherwise they
		// keep their previous values.
		if (ii.getProfile().equalsIgnoreCase("client")) {
			context.applVersion = ii.getVersion() + "-" + ii.getRevision();
			context.server = Methods.getConnectionString();
		}

		// Version der Datenbank
		context.database = i.getDatabaseName();

		// Laptop?
		context.isLaptopMode = DialogController.abgekoppelt;

		// Resource aus Params
		context.resourceid = B2Parameter.getInstance().get("ResourceID", "").toUpperCase();

		// isMeldeClient?
		context.isMeldeClient = DialogController.meldeClient;

		//
		// Fokus und Sichtbarkeit
		//
		context.loginCode.setContent("");
		if (context.isMeldeClient)
			context.setFocusCandidateName("edtLoginCode");
		else {
			context.setFocusCandidateName("userid");
			// Any non-null userid, including an empty string, moves the focus to the password
			// field.
			if (Optional.ofNullable(context.userid).isPresent())
				context.setFocusCandidateName("password");
		}

		// The password button is for online, non-reporting clients only. Import, export and sync
		// appear only in laptop mode.
		context.isBtnPasswortVisible = !context.isLaptopMode && !context.isMeldeClient;
		context.isBtnImportierenVisible = context.isLaptopMode;
		context.isBtnExportierenVisible = context.isLaptopMode;
		context.isBtnSyncVisible = context.isLaptopMode;
	}

	private void initUserInfo(ContextAnmeld context) {
		// In laptop mode the text is cleared, but isUserInfoVisible keeps its last value.
		if (context.isLaptopMode)
			context.userInfoText = null;
		else { // Infotext
			try {
				Sperre s = serviceProvider.getMandantenService().getInfo();
				context.userInfoText = (s == null ? null : s.getSperrtext());
				if (context.userInfoText != null)
					context.userInfoText = "<html><body>" + context.userInfoText.replace("\\n", "<br>") + "</body></html>";
				context.isUserInfoVisible = context.userInfoText != null;

			} catch (ServiceException e) {
				// A service failure is only logged, and the previous info text stays.
				B2Protocol.getInstance().error(e);
			}
		}
	}

	/**
	 * Übernahme der Anmeldedaten
	 * 
	 * @param context
	 * @throws ServiceException
	 */
	private void doLogon(ContextAnmeld context) throws ServiceException {
		// Requires context.user from a successful login call. Every later step reads the new
		// session.
		dc.user = new UserSession(context.user);


		dc.con.setUser(dc.user.getUser().getUserid(), dc.user.getProfile(2));

		B2DialogContext.userName = dc.user.getUser().getName();

		String lawl = "";
		if (context.user.getLastlogin() != null) {
			Date d = new Date(context.user.getLastlogin().getTime());
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy 'um' HH:mm:ss");
			// Builds the last-login status message, with a date-time in the form day.month.year
			// 'um' hours:minutes:seconds. It ends with "." or " fehlgeschlagen." depending on
			// whether that login succeeded.
			lawl = "Letzte Anmeldung am " + df.format(d) + (context.user.getLastloginok() ? "." : " fehlgeschlagen.");
		}

		initManHH(context.user, context.mandant);

		// merken, was wir erfolgreich angemeldet hat
		Properties props = new Properties();
		// Saves the trimmed client and user so that onInitContext and singleSignOn can preload
		// them; both fields must be non-null here.
		props.setProperty("mandant", context.mandant.trim());
		props.setProperty("userid", context.userid.trim());
		Methods.saveLoginProperties(props);

		// With no accessible clients, offline mode only shows a status hint and online mode opens
		// the client dialog. Otherwise the gang selection opens offline and the select dialog
		// online.
		if (serviceProvider.getMandantenService().getAllMandanten(dc.user.getUser(), ManBuckrMode.ALL).isEmpty()) {
			if (DialogController.abgekoppelt) {
				context.getWindow().setStatusText("Es sind noch keine Daten synchronisiert worden.");
			} else {
				context.getWindow().pushContext(new ContextMandant());

			}
		} else {
			if (DialogController.abgekoppelt) {
				context.getWindow().pushContext(new ContextGangSelect(dc));

			} else {
				context.getWindow().pushContext(new ContextSelect(dc));

			}
		}

		//
		// hat der push eine neue Meldung geliefert?
		//
		if (context.getWindow().getStatusText().isEmpty())
			context.getWindow().setStatusText(lawl);

	}

	/**
	 * Resets the caches, then picks the client whose key equals ms exactly. Without a match, or
	 * with a null or blank ms, it takes the first client after sorting with MandantComparator. If
	 * no client is accessible, both the client and the booking area passed to setManHH are null.
	 */
	private void initManHH(User user, String ms) throws ServiceException {
		// caches initialisieren
		CacheManager.resetCaches();

		//
		// Gespeicherten Mandanten bzw. denn ersten holen
		//
		Mandant mandant = null;
		Buchungskreis buckr = null;

		List<Mandant> mandanten = serviceProvider.getMandantenService().getAllMandanten(user, ManBuckrMode.ALL);
		if (!mandanten.isEmpty()) {
			if (!Optional.ofNullable(ms).orElse("").trim().isEmpty()) {
				Optional<Mandant> optMandant = mandanten.stream().filter(m -> m.getMandant().equals(ms)).findFirst();
				if (optMandant.isPresent())
					mandant = optMandant.get();
			}
			if (mandant == null) {
				mandanten.sort(MandantComparator.getInstance());
				mandant = mandanten.get(0);
			}

			List<Buchungskreis> buckrList = serviceProvider.getMandantenService().getAllBuchungskreisePerMandant(user, mandant, ManBuckrMode.ALL);
			if (!buckrList.isEmpty()) {
				buckrList.sort(BuckrComparator.getInstance());
				// The first booking area after sorting with BuckrComparator is chosen; it stays
				// null if the client has none.
				buckr = buckrList.get(0);
			}
		}

		// Mandant und Buchungskreis im DialogController setzen
		dc.setManHH(serviceProvider, mandant, buckr);

	}

	private void checkResourceId(ContextAnmeld context) throws ServiceException {
		// Only offline mode needs a device name. A null or blank resourceid throws, pointing at
		// the "resourceid" field.
		if (DialogController.abgekoppelt)
			if (context.resourceid == null || context.resourceid.trim().isEmpty())
				throw new ServiceException("Gerätename erforderlich.", new String[] { "resourceid" });
	}

	public void changePassword(ContextAnmeld context) {
		context.getWindow().pushContext(new ContextPassword());
	}

	/**
	 * Anmeldung
	 * 
	 * @param context
	 * @throws ServiceException
	 */
	public void login(ContextAnmeld context) throws ServiceException {
		// Reporting clients are not logged in by this method.
		if (!context.isMeldeClient) {
			// meldet Server an!
			checkResourceId(context);
			try {
				// The password is AES-encrypted before the service call.
				context.user = serviceProvider.getUserService().login(context.mandant, context.userid,
						B2Utils.encryptAES(context.password), false);

				doLogon(context);

			} catch (PasswordExpiredException e) {
				// Without the password button, the expiry is passed on to the caller. Otherwise
				// the password dialog opens with the service message as status.
				if (!context.isBtnPasswortVisible)
					throw e;
				context.getWindow().pushContext(new ContextPassword());
				context.getWindow().setStatusText(e.getMessage());
			}
		}
	}

	/**
	 * Single sign on
	 * 
	 * @param context
	 * @throws ServiceException
	 */
	public void singleSignOn(ContextAnmeld context) throws ServiceException {
		checkResourceId(context);

		// The client comes from the saved properties and the user from B2Utils.getUserName(), sent
		// with a fixed encrypted password string. Unlike login, an expired password is not handled
		// here.
		Properties props = Methods.loadLoginProperties();
		context.mandant = props.getProperty("mandant", "").toUpperCase();
		context.userid = B2Utils.getUserName().toUpperCase();
		context.user = serviceProvider.getUserService().login(context.mandant, context.userid, B2Utils.encryptAES("SSO_PASSWORD_PLACEHOLDER"), false);

		doLogon(context);
	}

	public void demo(ContextAnmeld context) {
		context.getWindow().pushContext(new ContextDemo());

	}

	public void sync(ContextAnmeld context) throws ServiceException {
		checkResourceId(context);
		// Sync, import and export all open the same sync dialog after the device-name check.
		context.getWindow().pushContext(new ContextSync());
		
	}

	public void fileImport(ContextAnmeld context) throws Exception {
		checkResourceId(context);
		context.getWindow().pushContext(new ContextSync());
	}

	public void fileExport(ContextAnmeld context) throws ServiceException {
		checkResourceId(context);
		context.getWindow().pushContext(new ContextSync());
	}
	
	@Override
	public boolean onKeyEvent(Stack<B2DialogContext> stack, KeyEvent e) {
		// Escape key presses are swallowed so the login dialog cannot be closed that way; all
		// other events go to the superclass.
		if ((e.getID() == KeyEvent.KEY_PRESSED) && !e.isConsumed()) {
			// Escape bei Anmeldung abfangen
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				return true;
			}
		}
	
		return super.onKeyEvent(stack, e);
	}

	public String getBenutzerInfoText(ContextAnmeld context) {
		// Turns the stored two-character backslash-n sequences back into real line breaks; returns
		// null when there is no text.
		return (context.userInfoText != null ? context.userInfoText.replace("\\n", "\n") : null);
	}

	public void setBenutzerInfoText(ContextAnmeld context, String s) {
		// The reverse of getBenutzerInfoText, and s must not be null.
		context.userInfoText = s.replace("\n", "\\n");
	}
}
