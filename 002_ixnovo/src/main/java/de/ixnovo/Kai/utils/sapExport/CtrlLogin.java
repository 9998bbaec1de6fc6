/*
 * Runs the login of the SAP export. onInitContext fills client and user id from the saved login
 * properties, and login or singleSignOn then authenticate through the user service. Both end in
 * doLogon, which stores the session in the shared DialogController, clears caches, picks client
 * and booking area, saves client and user id for the next start and reports the result in the
 * status line.
 */
package de.ixnovo.Kai.utils.sapExport;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.BuckrComparator;
import de.ixnovo.Kai.shared.comparator.MandantComparator;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;

import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Anmeldung am SAP-Export: meldet den Benutzer am Server an und setzt Mandant und Buchungskreis
 * (den zuletzt angemeldeten Mandanten bzw. den ersten).
 */
@Component
public class CtrlLogin extends B2SubCtrl {

	/**
	 * Injected by Spring, since the class is a component.
	 */
	@Autowired
	private ServiceProvider serviceProvider;

	public CtrlLogin() {
		super(ContextLogin.class);
	}

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
		if (newContext instanceof ContextLogin) {
			ContextLogin context = (ContextLogin) newContext;
			Properties props = Methods.loadLoginProperties();
			// A missing property becomes "", so the upper-casing and the isEmpty check below never
			// see null.
			context.mandant = props.getProperty("mandant", "").toUpperCase();
			context.userid = props.getProperty("userid", "").toUpperCase();
			// No password is carried over from earlier input.
			context.password = null;
			// The status line shows no user until doLogon sets the name again.
			B2DialogContext.userName = "";
			// Without a saved user id the cursor starts in the user id field, otherwise straight
			// in the password field.
			context.setFocusCandidateName(context.userid.isEmpty() ? "userid" : "password");
		}
	}

	public void login(ContextLogin context) throws ServiceException {
		// The password is AES-encrypted before it goes to the server; if the login fails, a
		// ServiceException leaves doLogon unrun and no session is set.
		context.user = serviceProvider.getUserService().login(context.mandant, context.userid, B2Utils.encryptAES(context.password), false);
		doLogon(context);
	}

	public void singleSignOn(ContextLogin context) throws ServiceException {
		Properties props = Methods.loadLoginProperties();
		context.mandant = props.getProperty("mandant", "").toUpperCase();
		// The user id comes from B2Utils.getUserName, not from the dialog, while the client still
		// comes from the saved properties.
		context.userid = B2Utils.getUserName().toUpperCase();
		context.user = serviceProvider.getUserService().login(context.mandant, context.userid, B2Utils.encryptAES("SSO_PASSWORD_PLACEHOLDER"), false);
		doLogon(context);
	}

	private void doLogon(ContextLogin context) throws ServiceException {
		DialogController dc = DialogController.getInstance();
		// The session is placed in the controller first, because the connection user and the
		// status name are read from it.
		dc.user = new UserSession(context.user);
		dc.con.setUser(dc.user.getUser().getUserid(), dc.user.getProfile(2));
		B2DialogContext.userName = dc.user.getUser().getName();

		// Caches are cleared on every logon, before the client and booking-area lists are fetched.
		CacheManager.resetCaches();
		Mandant mandant = null;
		Buchungskreis buckr = null;
		List<Mandant> mandanten = serviceProvider.getMandantenService().getAllMandanten(context.user, ManBuckrMode.ALL);
		if (!mandanten.isEmpty()) {
			// The entered client is trimmed and null is treated as "": e.g. " A01 " matches client
			// "A01", and with no match the list is sorted by MandantComparator and its first entry
			// is taken.
			String ms = Optional.ofNullable(context.mandant).orElse("").trim();
			mandant = mandanten.stream().filter(m -> m.getMandant().equals(ms)).findFirst().orElse(null);
			if (mandant == null) {
				mandanten.sort(MandantComparator.getInstance());
				mandant = mandanten.get(0);
			}
			// Booking areas are loaded only for the chosen client; an empty list leaves buckr
			// null, and an empty client list leaves both null, which setManHH receives unchanged.
			List<Buchungskreis> buckrList = serviceProvider.getMandantenService().getAllBuchungskreisePerMandant(context.user, mandant, ManBuckrMode.ALL);
			if (!buckrList.isEmpty()) {
				buckrList.sort(BuckrComparator.getInstance());
				buckr = buckrList.get(0);
			}
		}
		dc.setManHH(serviceProvider, mandant, buckr);

		Properties props = new Properties();
		// The trimmed values are saved so that the next onInitContext offers them again.
		props.setProperty("mandant", context.mandant.trim());
		props.setProperty("userid", context.userid.trim());
		Methods.saveLoginProperties(props);

		context.password = null;
		// E.g. "Angemeldet: name, Mandant A01/0001"; the client or booking-area part is left out
		// when it is null.
		context.getWindow().setStatusText("Angemeldet: " + dc.user.getUser().getName()
				+ (mandant == null ? "" : ", Mandant " + mandant.getMandant() + (buckr == null ? "" : "/" + buckr.getBuckr())));
	}
}
