/*
 * Runs the desktop client for the SAP export. A static block logs the title and registers a
 * shutdown hook. init() then configures the proxy, waits for the server, checks version, revision
 * and charset, opens the B2Connection and shows the login context. execute() wraps every action
 * and, when the connection reports return code 95, trims the context stack and locks the
 * selection. The fields user, con, cacheManager and status are shared state: clearCaches(),
 * setManHH() and checkCaches() use them to rebuild or refresh the CacheManager and the lookup
 * functions when the mandant or the connection status changes. destroy() closes the connection.
 */
package de.ixnovo.Kai.utils.sapExport;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.client.KaiLookAndFeel;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.exception.MandantenSperreException;
import de.ixnovo.Kai.freeItems.LookupFunctionsClientProxy;
import de.ixnovo.Kai.freeItems.LookupFunktions;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.utils.Stapel;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.ScreenItems2.B2DialogController;
import de.ixnovo.ScreenItems2.B2DialogWindow;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPanelAll;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.halloServer.ShutdownHook;

import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import org.apache.commons.text.WordUtils;
import org.springframework.remoting.RemoteAccessException;

public class DialogController extends B2DialogController
{
	/**
	 * Runs once when the class is loaded, before any instance exists, so thread-name logging and
	 * the title entry come first in the log. If the shutdown hook cannot be registered, the
	 * SecurityException is only logged and startup continues.
	 */
	static
	{
		// Protokolliere den Thread-Namen.
		B2Protocol.getInstance().setLogThreadName(true);

		// Programm-Version protokollieren.
		String applicationTitle = "Kai SAP-Export (Version 02.03"+Methods.getImplVersion()+")";
		B2Protocol.getInstance().severe(applicationTitle);

		// Shutdownhook zum Protokollieren.
		try
		{
			Runtime.getRuntime().addShutdownHook(new ShutdownHook(applicationTitle));
		}
		catch (SecurityException e)
		{
			B2Protocol.getInstance().error(e);
		}
	}
	
	public static DialogController getInstance()
	{
		// Delegates to the base-class lookup keyed by this class. The cast requires that the
		// registered instance really is a DialogController.
		return (DialogController) B2DialogController.getInstance(DialogController.class);
	}
	
	/**
	 * Zuletzt bekannter Status der Verbindung. Weicht der Status der Verbindung
	 * davon ab, werden in checkCaches() die Caches aufgefrischt.
	 */
	public char[] status = new char[2];
	
	/**
	 * True only while init() runs. beforeCloseApplication() reads it to close without asking.
	 */
	private boolean isInInit = false;

	/**
	 * Null until a login has set it. checkCaches() and clearCaches() skip their per-mandant work
	 * while it is null, and setManHH() needs it set whenever a mandant is passed.
	 */
	public UserSession user = null;

	/**
	 * Created in init(). It stays null if init() fails before that point, which is why destroy()
	 * checks it.
	 */
	public B2Connection con;

	public DialogController()
	{
		// Delegates with an empty argument array.
		this(new String[0]);
	}

	private DialogController(String args[])
	{
		// The title combines the fixed version 02.03 with the implementation version, the same
		// text the static block logs.
		super(args, "Kai SAP-Export (" + "02.03" + Methods.getImplVersion() + ")", "/png/kai2.png");
	}

	/**
	 * The order of steps matters. Init flags, base init, proxy, waiting for the server, version
	 * and charset checks, connection, then the login context. Any Throwable on this path lands in
	 * the catch block, which shows an error dialog and destroys the main window.
	 */
	@Override
	public void init()
	{
		// Set first, so a close request during the whole startup ends the program without a
		// confirmation dialog.
		isInInit = true;
		startupComplete = true;
		
		// Set default properties.
		B2Parameter.getInstance().setProperty("BtfLookAndFeel", KaiLookAndFeel.class.getName());

		// The look-and-feel default is set just above, so the property already exists while the
		// base initialization runs.
		super.init();

		// Properties und Verbindung aufbauen.
		try
		{
			// Proxy-----------------------------------------------------------------------
			if (B2Parameter.getInstance().get("spring.profiles.active").equalsIgnoreCase("fat") == false)
			{
				// Den Proxy verwenden?
				try
				{
					// Proxy settings are copied from the client properties into JVM system
					// properties, and only when the active profile is not fat. HTTP and HTTPS
					// share one host and port. A missing entry yields an empty string, or false
					// for proxySet.
					System.setProperty("proxySet", clientProperties.getProperty("proxy.enabled", "false"));
					System.setProperty("http.proxyHost", clientProperties.getProperty("proxy.address", "").trim());
					System.setProperty("http.proxyPort", clientProperties.getProperty("proxy.port", "").trim());
					System.setProperty("https.proxyHost", clientProperties.getProperty("proxy.address", "").trim());
					System.setProperty("https.proxyPort", clientProperties.getProperty("proxy.port", "").trim());
				}
				catch (SecurityException e)
				{
					B2Protocol.getInstance().error(e);
				}
				// Any value of proxySet other than exactly false is logged as proxy in use.
				if (System.getProperty("proxySet", "false").equals("false"))
				{
					B2Protocol.getInstance().severe("Proxy verwenden: nein");
				}
				else
				{
					B2Protocol.getInstance().severe("Proxy verwenden: ja");
					B2Protocol.getInstance().severe("Proxy-Host: " + System.getProperty("http.proxyHost", ""));
					B2Protocol.getInstance().severe("Proxy-Port: " + System.getProperty("http.proxyPort", ""));
				}
			}
			
					// Warten, bis der KaiServer initialisiert ist.
					int tries = 1;
					// Up to six attempts. Inside one attempt, isInitializing() is polled every 500
					// ms, and the break leaves the outer loop once the server is ready. A
					// RemoteAccessException logs the root cause, waits one second and increments
					// tries. When tries reaches 6 the cause is rethrown wrapped, so retry messages
					// show 1/5 through 5/5. An interrupt is also wrapped and reaches the outer
					// catch.
					while (tries <= 6)
						try
						{
							try
							{
								while (KaiClient.getInstance().getServiceProvider().getServerInfoService().isInitializing())
								{
									Thread.sleep(500);
								}
								break;
							}
							catch (RemoteAccessException e)
							{
								Throwable cause = B2Utils.getCause(e);
								B2Protocol.getInstance().severe(cause.getMessage());
								if (tries >= 6)
									throw new RuntimeException(cause);
								
								B2Protocol.getInstance().severe("Try again... (" + tries + "/5)");

								Thread.sleep(1000);

								tries++;
							}
						}
						catch (InterruptedException e1)
						{
							throw new RuntimeException(e1);
						}

					// Prüfe Server-Version und Revision gegen Client.
					InstanceInfo serverInfo = KaiClient.getInstance().getServiceProvider().getServerInfoService().getServerInfo3(null, Methods.getRevision());
					// The client info is derived from the server info just fetched, so both
					// describe the same call.
					InstanceInfo clientInfo = Methods.getClientInstanceInfo(serverInfo);

					// A mismatch means the server version is not 02.03 or the revisions differ.
					// Depending on the server flag, this either aborts init through the catch
					// block or only shows a warning and continues.
					if (!serverInfo.getVersion().equals("02.03") || !serverInfo.getRevision().equals(clientInfo.getRevision()))
					{
						if (serverInfo.isCloseOnVersionMismatch())
							throw new Exception("Client/Server-Versionen sind unterschiedlich: " + "02.03" + " " + clientInfo.getRevision() + "/ " + serverInfo.getVersion() + " " + serverInfo.getRevision());
						else
							new JOptionPane("Client/Server-Versionen sind unterschiedlich: " + "02.03" + " " + clientInfo.getRevision() + "/ " + serverInfo.getVersion() + " " + serverInfo.getRevision(), JOptionPane.WARNING_MESSAGE).createDialog(null, mainWindow.getWindowTitle()).setVisible(true);
					}

					// Prüfe Zeichensatz des Servers gegen Client und passe den Client an.
					if (!clientInfo.getCharSetName().equals(serverInfo.getCharSetName()))
					{
						// When the charset names differ, the client adopts the server charset. An
						// unknown name aborts init.
						Charset serverCharSet = B2Utils.getCharset(serverInfo.getCharSetName());
						if (serverCharSet == null)
						{
							throw new RuntimeException("Server-Zeichensatz " + serverInfo.getCharSetName() + " wird nicht unterstützt.");
						}

						try
						{
							B2Utils.setCharset(serverCharSet);
						}
						catch (Exception e)
						{
							throw new RuntimeException("Client-Zeichensatz konnte nicht geändert werden: " + e.getMessage());
						}

						// Confirms that setCharset really changed the JVM default. If the display
						// names still differ, init aborts.
						if (!Charset.defaultCharset().displayName().equals(serverCharSet.displayName()))
						{
							throw new RuntimeException("Zeichensätze von Client (" + Charset.defaultCharset().displayName() + ") und Server (" + serverCharSet.displayName() + ") sind unterschiedlich.");
						}
					}

					// Passe ein paar Einstellungen an
					B2Parameter.getInstance().setProperty("fotos.enabled", Boolean.toString(serverInfo.isFotos()));
					// Example: server title Prod and client title Local give Prod - Local, which
					// is appended to the window title after " - ". Equal titles are used once. If
					// both are empty, the title is unchanged.
					String windowTitle = serverInfo.getWindowTitleExt(); 
					String clientWindowTitle = clientInfo.getWindowTitleExt();
					if (!clientWindowTitle.equals(windowTitle))
					{
						if (!windowTitle.isEmpty() && !clientWindowTitle.isEmpty())
							windowTitle += " - ";
						windowTitle += clientWindowTitle;
					}
					if (!windowTitle.isEmpty())
					{
						setWindowTitle(getWindowTitle() + " - " + windowTitle);
					}

					// Als Client kennzeichnen und die Verbindung aufbauen.
					B2Parameter.getInstance().setProperty("ISCLIENT", "true");
					// Https is chosen when sslEnabled is true, ignoring case, otherwise Http.
					// ServletUrl is removed before the connection is built from these properties.
					clientProperties.setProperty("Connection", (clientProperties.getProperty("sslEnabled", "false").equalsIgnoreCase("true") ? "Https" : "Http"));
					clientProperties.remove("ServletUrl");
					con = new B2Connection(clientProperties, "Kai", "02.03");
					
					B2ConnectionClient client = con.getConnectionClient();
					// Only an RMI dispatcher gets the service from the service provider. Other
					// connection clients are used as they are.
					if(client instanceof RmiDispatcher)
					{
						((RmiDispatcher)client).setService(KaiClient.getInstance().getServiceProvider().getIpLen10Service());
					}

			// The login context must be on the stack and installed as main panel before the REFR
			// action runs. invokeAndWait makes init block until that action has run on the event
			// thread.
			final ContextLogin ca = new ContextLogin();
			mainWindow.pushContext(ca);
			mainWindow.setMainPanel(new B2CustPanelAll(ca));
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run()
				{
					// Login-Kontext auffrischen.
					B2ActionQueue.getInstance().addAndExecute(new B2Action(mainWindow.getContextStack().peek(), "REFR", "LOGIN"));
				}
			});
			// With single sign-on, all controls are disabled and the !singleSignOn action is
			// dispatched with the context named in the server property singleSignOnContext.
			if (serverInfo.isSingleSignOn())
			{
				EventQueue.invokeAndWait(new Runnable() {
					@Override
					public void run()
					{
						// Bei Single-Sign-On werden alle Schalter disabled, ...
						mainWindow.disableControls(null);
						// ..., damit kein Benutzer und Kennwort eingegeben werden kann.
						B2ActionQueue.getInstance().addAndExecute(new B2Action(ca, "!singleSignOn", serverProperties.getProperty("singleSignOnContext")));
					}
				});
			}
		}
		catch (Throwable e)
		{
			// Walks down the cause chain to the deepest cause that has a message, unwrapping
			// ExceptionInInitializerError along the way. It stops at a cause without a message or
			// at a self-reference. Example: a RuntimeException with message x caused by an
			// IOException with message y reports y.
			Throwable t = e;
			while (t.getCause() != null && t != t.getCause())
			{
				if (t.getCause().getMessage() != null)
				{
					t = t.getCause();
					continue;
				}

				if (t.getCause() instanceof ExceptionInInitializerError)
				{
					ExceptionInInitializerError e1 = (ExceptionInInitializerError) t.getCause();
					t = e1.getException();
					continue;
				}

				break;
			}

			B2Protocol.getInstance().error(t);
			// A null message is shown as the literal NullPointerException. Line breaks become
			// spaces, and the text is wrapped at 100 characters.
			String msg = t.getMessage();
			if (msg == null) 
				msg = "NullPointerException";
			new JOptionPane(WordUtils.wrap(msg.replaceAll("\\n", " "), 100), JOptionPane.ERROR_MESSAGE).createDialog(null, mainWindow.getWindowTitle()).setVisible(true);
			
			// After a failed start the main window is destroyed. The remaining logging below still
			// runs.
			destroyWindow(mainWindow);
		}

		// Logge den aktuell eingestellten Zeichensatz.
		B2Protocol.getInstance().severe("Default Charset Encoding : " + (new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding()));

		// Sollen die Property-Listen protokolliert werden?
		if (B2Protocol.getInstance().getLevel().intValue() <= Level.FINE.intValue())
		{
			// The property lists are dumped only when the log level is FINE or finer, because
			// finer levels have a smaller intValue.
			B2Utils.dumpMap("Client Properties", clientProperties);
			B2Utils.dumpMap("Server Properties", serverProperties);
		}
		
		// Reset both after success and after the catch, because the catch does not return early.
		isInInit = false;
	}

	/**
	 * The finally block runs even when the action throws. Return code 95 (locked) pops contexts
	 * until two remain, marks a ContextSelect on top as gesperrt and shows the connection message.
	 * Any other code clears that mark. Example: with five contexts, three are popped.
	 */
	@Override
	public void execute(B2Action action) throws Throwable
	{
		try
		{
			super.execute(action);
		}
		finally
		{
			// RETCODE = 95 Gesperrt?
			// Context-Stack bereinigen, Select sperren.
			B2DialogWindow window = action.getContext().getWindow();
			
			// Reads the return code of the last request on the shared connection, so the result
			// depends on whatever the action just sent.
			if(con.getRetcode()==95)
			{
				// Stack bis auf zwei Kontexte abräumen
				while(window.getContextStack().size()>2)
					window.getContextStack().pop();
				// Select sperren
				if (window.peekContext() instanceof ContextSelect)
				{
					((ContextSelect) window.peekContext()).isGesperrt = true;
				}
				// Fehler-Text anzeigen
				window.setStatusText(con.getMessage());
			}
			else
			{
				// Select entsperren
				if (window.peekContext() instanceof ContextSelect)
				{
					((ContextSelect) window.peekContext()).isGesperrt = false;
				}
			}
			
		}
	}

	/**
	 * Removes this controller as key event dispatcher, resets AnlBuProxy and closes the connection
	 * if one exists. Failures there are logged, and KaiClient is destroyed in every case.
	 */
	@Override
	public void destroy()
	{
		// Deregister the key event dispatcher.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);

		try
		{
			AnlBuProxy.getInstance().reset();

			if (con != null)
				con.close();
		}
		catch (Exception e)
		{
			B2Protocol.getInstance().severe(e.getMessage());
			B2Protocol.getInstance().error(e);
		}

		KaiClient.getInstance().destroy();
	}

	/**
	 * Replaced by clearCaches() and setManHH(), and set to null when setManHH() gets no mandant.
	 * The lookup functions are initialised with a proxy around the current instance.
	 */
	public CacheManager cacheManager = null;
	
	/**
	 * Compares the stored status with the connection status and, on a change, copies the first two
	 * characters. The refresh is skipped when the stored status is still all zero, as before the
	 * first sync. Example: {0,0} to {A,B} only copies; a later {A,C} refreshes the user's mandant.
	 */
	@Override
	protected void checkCaches() throws Exception
	{
		if (user != null && con != null && !Arrays.equals(status, con.getStatus()))
		{
			// Status hat sich geändert: Caches auffrischen.
			if (cacheManager != null && (status[0] != 0 || status[1] != 0))
				cacheManager.refresh(user.getMandant().getMandant());

			System.arraycopy(con.getStatus(), 0, status, 0, 2);
		}
	}
	
	/**
	 * Always clears the caches of the context stack. With a logged-in user, it rebuilds the
	 * CacheManager and lookup functions for the user's mandant and clears that mandant's server
	 * caches. When extended is set, it also clears the XML caches and reinitialises AnlBuProxy,
	 * with null when no user exists.
	 */
	@Override
	protected void clearCaches(boolean extended) throws Exception
	{
		SubCtrl.clearAllCaches(mainWindow.getContextStack(), false);
		
		if (user != null)
		{
			cacheManager = new CacheManager(con, user.getMandant().getMandant());
			
			LookupFunktions.init(new LookupFunctionsClientProxy(cacheManager));
			
			// Serverseitige Caches des Mandanten löschen.
			KaiClient.getInstance().getServiceProvider().getServerInfoService().clearAllCaches(user.getMandant().getMandant());
		}

		if (extended)
		{
			XML.clearCaches();
			AnlBuProxy.getInstance().init(user == null ? null : user.getManHH(), true);
		}
	}

	/**
	 * Switches the session to a new mandant and Buchungskreis. A MandantenSperreException from
	 * building the CacheManager is held back, so the switch still completes, and is rethrown at
	 * the end. If the constructor throws, cacheManager keeps its previous value, and the lookup
	 * functions are reinitialised with that value.
	 */
	public void setManHH(final ServiceProvider serviceProvider, final Mandant mandant, final Buchungskreis buckr) throws ServiceException
	{
		MandantenSperreException mse = null;
		Buchungskreis buckrParams;
		
		if (mandant != null && !mandant.equals(user.getMandant()))
		{
			try
			{
				cacheManager = new CacheManager(con, mandant.getMandant());
			}
			catch(MandantenSperreException e)
			{
				mse = e;
			}
			
			LookupFunktions.init(new LookupFunctionsClientProxy(cacheManager));
		}
		else if (mandant == null)
			cacheManager = null;

		// The user is switched only when both arguments are set and either one differs from the
		// session. Otherwise the export directory, connection user, caches and Stapel are left
		// alone.
		if (mandant != null && buckr != null && (!mandant.equals(user.getMandant()) || !buckr.equals(user.getBuckr())))
		{
			user.setMandant(serviceProvider, con, mandant.getMandant(), buckr.getBuckr());

			// Die Filechooser-Defaultdirectory aus der globalen Tabelle Buchungskreis holen.
			buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user.getUser(), user.getBuckr());
			// A missing parameter row or an empty or null export directory resets the file dialog
			// default to an empty string.
			if (buckrParams != null && !Optional.ofNullable(buckrParams.getExportdir()).orElse("").isEmpty())
			{
				try
				{
					FileDialog.setDefaultDirectory(buckrParams.getExportdir());
				}
				catch (SecurityException e)
				{
					B2Protocol.getInstance().severe(e.getMessage());
				}
			}
			else
			{
				try
				{
					FileDialog.setDefaultDirectory("");
				}
				catch (SecurityException e)
				{
					B2Protocol.getInstance().severe(e.getMessage());
				}
			}

			// Benutzer an die Verbindung übergeben
			con.setUser(user.getUser().getUserid(), user.getProfile(2));
			
			// Caches löschen
			SubCtrl.clearAllCaches(null, true);
			
			// Stapel verwerfen.
			Stapel.getInstance().init(false, SuchArt.I);
			
		}
		
		// Rethrown only after the session switch, so callers see the lock even though the switch
		// already happened.
		if(mse != null)
			throw mse;
	}

	/**
	 * Fetches server info, passing the user only when logged in, and builds an HTML table. The
	 * heading depends on the profile. Fat and laptop show local directories and database, other
	 * profiles show the connection, and client adds a server section. Any failure is logged and
	 * rethrown as a RuntimeException.
	 */
	@Override
	protected void showInfo()
	{
		try
		{
			InstanceInfo serverInfo = KaiClient.getInstance().getServiceProvider().getServerInfoService().getServerInfo3(user != null ? user.getUser() : null, Methods.getRevision());
			InstanceInfo clientInfo = Methods.getClientInstanceInfo(serverInfo);

			StringBuffer sb = new StringBuffer();
			sb.append("<html><body>");
			sb.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
			// The heading is matched case-sensitively, so a profile outside fat, laptop and client
			// gets no heading row.
			if (clientInfo.getProfile().equals("fat"))
			{
				sb.append("<tr><td><b>" + "Einzelplatz-Installation" + "</b><br></tr>");
			}
			else if (clientInfo.getProfile().equals("laptop"))
			{
				sb.append("<tr><td><b>" + "KaiLaptop-Installation" + "</b><br></tr>");
			}
			else if (clientInfo.getProfile().equals("client"))
			{
				sb.append("<tr><td><b>" + "Client" + "</b><br></tr>");
			}
			sb.append("<tr><td>Version</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getVersion()).append("</td></tr>");
			sb.append("<tr><td>Revision</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getRevision()).append("</td></tr>");
			sb.append("<tr><td>Java-Version</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getJavaVersion()).append("</td></tr>");
			sb.append("<tr><td>Zeichensatz</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getCharSetName()).append("</td></tr>");
			if (clientInfo.getWorkingDirectory() != null)
			{
				sb.append("<tr><td>Arbeitsverzeichnis</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getWorkingDirectory()).append("</td></tr>");
			}
			if (clientInfo.getLogDir() != null)
			{
				sb.append("<tr><td>Logs-Verzeichnis</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getLogDir()).append("</td></tr>");
			}
			if (clientInfo.getProfile().equalsIgnoreCase("fat") || clientInfo.getProfile().equalsIgnoreCase("laptop"))
			{
				// The download directory is shown locally only for fat, not for laptop.
				if (clientInfo.getProfile().equalsIgnoreCase("fat") && clientInfo.getDownloadDir() != null)
				{
					sb.append("<tr><td>Download-Verzeichnis</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getDownloadDir()).append("</td></tr>");
				}
				if (clientInfo.getDumpDir() != null)
				{
					sb.append("<tr><td>Dump-Verzeichnis</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getDumpDir()).append("</td></tr>");
				}
				if (clientInfo.isFotos())
				{
					sb.append("<tr><td>Maximale Foto-Größe</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getFotoMaxSize()).append(" KB</td></tr>");
				}
				if (serverInfo.getDatabaseName() != null)
				{
					sb.append("<tr><td>Datenbank</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getDatabaseName()).append("</td></tr>");
				}
				sb.append("<tr><td>Datenbank-Version</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getDbVersion()).append("</td></tr>");
			}
			else
			{
				// client,...
				if (clientInfo.getConnection() != null)
				{
					sb.append("<tr><td>Verbindung</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getConnection()).append("</td></tr>");
				}
			}
			sb.append("<tr><td valign=\"top\">Hauptspeicher</td><td valign=\"top\">:&nbsp;</td>").append("<td>").append(Methods.getMemInfo(clientInfo)).append("</td></tr>");

			// zusätzliche Server-Infos
			if (clientInfo.getProfile().equalsIgnoreCase("client"))
			{
				sb.append("<tr></tr>");
				sb.append("<tr><td><b>" + "Server" + "</b><br></tr>");
				sb.append("<tr><td>Version</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getVersion()).append("</td></tr>");
				sb.append("<tr><td>Revision</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getRevision()).append("</td></tr>");
				sb.append("<tr><td>Java-Version</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getJavaVersion()).append("</td></tr>");
				sb.append("<tr><td>Zeichensatz</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getCharSetName()).append("</td></tr>");
				if (serverInfo.getWorkingDirectory() != null)
				{
					sb.append("<tr><td>Arbeitsverzeichnis</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getWorkingDirectory()).append("</td></tr>");
				}
				if (serverInfo.getLogDir() != null)
				{
					sb.append("<tr><td>Logs-Verzeichnis</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getLogDir()).append("</td></tr>");
				}
				if (serverInfo.getDownloadDir() != null)
				{
					sb.append("<tr><td>Download-Verzeichnis</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getDownloadDir()).append("</td></tr>");
				}
				if (serverInfo.getDumpDir() != null)
				{
					sb.append("<tr><td>Dump-Verzeichnis</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getDumpDir()).append("</td></tr>");
				}
				if (serverInfo.isFotos())
				{
					sb.append("<tr><td>Maximale Foto-Größe</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getFotoMaxSize()).append(" KB</td></tr>");
				}
				if (serverInfo.getDatabaseName() != null)
				{
					sb.append("<tr><td>Datenbank</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getDatabaseName()).append("</td></tr>");
				}
				sb.append("<tr><td>Datenbank-Version</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getDbVersion()).append("</td></tr>");
				
				if (serverInfo.getConnection() != null && !serverInfo.getConnection().trim().isEmpty())
				{
					sb.append("<tr><td>Kontext-Pfad</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getConnection()).append("</td></tr>");
				}
				sb.append("<tr><td valign=\"top\">Hauptspeicher</td><td valign=\"top\">:&nbsp;</td>").append("<td>").append(Methods.getMemInfo(serverInfo)).append("</td></tr>");
			}
			sb.append("</table></body></html>");

			// DEFAULT_OPTION gives a single OK button, so the dialog result is not used.
			JOptionPane.showConfirmDialog(this, sb.toString(), "Konfiguration", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Throwable e)
		{
			throw new RuntimeException(B2Protocol.getInstance().error(e));
		}
	}

	/**
	 * Returns true, and thereby allows closing, without asking while init() runs. Otherwise only a
	 * Yes answer in the confirmation dialog allows closing.
	 */
	@Override
	protected boolean beforeCloseApplication(B2DialogWindow window)
	{
		// Während der Initialisierung ohne Rückfrage beenden.
		boolean result = isInInit;
		if (!result) {
			result = JOptionPane.showConfirmDialog(window.getDesktopPane(), "M\u00f6chten Sie die Anwendung beenden?", "Anwendung beenden", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
		}
		
		return result;
	}
	
}
