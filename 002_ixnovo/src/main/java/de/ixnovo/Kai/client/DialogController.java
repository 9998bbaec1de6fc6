package de.ixnovo.Kai.client;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.Connections.B2HostnameVerifier;
import de.ixnovo.Connections.B2HostnameVerifierException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.client.anmeld.ContextAnmeld;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.client.select.CtrlSelect;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.exception.MandantenSperreException;
import de.ixnovo.Kai.formatter.GenericPattern10;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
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
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2DialogController;
import de.ixnovo.ScreenItems2.B2DialogWindow;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPanelAll;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.halloServer.ShutdownHook;
import de.ixnovo.jGoodies.HelpDialog;

import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.text.WordUtils;
import org.springframework.remoting.RemoteAccessException;

public class DialogController extends B2DialogController {
	
	public char status[] = new char[2];
	
	private boolean isInInit = false;

	public UserSession user = null;

	public B2Connection con;

	public static boolean abgekoppelt = false;
	public static boolean meldeClient = false;

    private ArrayList<DtaInv>inventarStack = new ArrayList<DtaInv>();
    
	public CacheManager cacheManager = null;
	
	private HelpDialog helpDialog = null;

/////////////////////////////////////////////////////////////////////////////
//
// Dies dient zum Schalten von Features und Ausblenden in der UI
//
/////////////////////////////////////////////////////////////////////////////

	public boolean isFeatureMainLicensed;
	public boolean isFeatureAnlbuLicensed;
	public boolean isFeatureBewegLicensed;
	public boolean isFeatureMeldeClientLicensed;
	
/////////////////////////////////////////////////////////////////////////////
//
// Klassenelemente
//
/////////////////////////////////////////////////////////////////////////////

	static {
		B2Protocol.getInstance().setLogThreadName(true);
		String applicationTitle = "Kai Client (Version 02.03" + Methods.getImplVersion() + ")";
		B2Protocol.getInstance().severe(applicationTitle);

		try {
			Runtime.getRuntime().addShutdownHook(new ShutdownHook(applicationTitle));
			System.setProperty("defaultFactor", B2Parameter.getInstance().get("defaultFactor", "0.9"));
			Methods.useXMLDialog = B2Parameter.getInstance().get("useXMLDialog", Methods.useXMLDialog ? "true" : "false").equals("true");
		} catch(SecurityException e) {
			B2Protocol.getInstance().error(e);
		}
	}

/////////////////////////////////////////////////////////////////////////////
//
// Instanz der Klasse
//
/////////////////////////////////////////////////////////////////////////////

	public static DialogController getInstance() {
		return (DialogController) B2DialogController
				.getInstance(DialogController.class);
	}

/////////////////////////////////////////////////////////////////////////////
//
//	Konstruktor
//
/////////////////////////////////////////////////////////////////////////////

    public DialogController() {
		this(new String[]{});
    }

    private DialogController(String args[]) {
		super(args, "Kai - kann alles inventarisieren (02.03" + Methods.getImplVersion() + ")", "/png/kai2.png");
    }

/////////////////////////////////////////////////////////////////////////////
//
//	Initialisierungen
//
/////////////////////////////////////////////////////////////////////////////

    @Override
    public void init() {

    	isInInit = true;
		startupComplete = true;

    	B2Parameter.getInstance().setProperty("BtfLookAndFeel", KaiLookAndFeel.class.getName());

		super.init();
		
		try {
			abgekoppelt = B2Parameter.getInstance().get("spring.profiles.active").equalsIgnoreCase("laptop");
		
			if (!B2Parameter.getInstance().get("spring.profiles.active").equalsIgnoreCase("fat")) {
				try {
					System.setProperty("proxySet", clientProperties.getProperty("proxy.enabled", "false"));
					System.setProperty("http.proxyHost", clientProperties.getProperty("proxy.address", "").trim());
					System.setProperty("http.proxyPort", clientProperties.getProperty("proxy.port", "").trim());
					System.setProperty("https.proxyHost", clientProperties.getProperty("proxy.address", "").trim());
					System.setProperty("https.proxyPort", clientProperties.getProperty("proxy.port", "").trim());
				} catch(SecurityException e) {
					B2Protocol.getInstance().error(e);
				}

				if (System.getProperty("proxySet", "false").equals("false")) {
					B2Protocol.getInstance().severe("Proxy verwenden: nein");
				} else {
					B2Protocol.getInstance().severe("Proxy verwenden: ja");
					B2Protocol.getInstance().severe("Proxy-Host: " + System.getProperty("http.proxyHost", ""));
					B2Protocol.getInstance().severe("Proxy-Port: " + System.getProperty("http.proxyPort", ""));
				}
			}


// #############################################################################
// Wir warten ein wenig, wenn der Server noch mit dem Initialisieren beschaeftigt ist.
// #############################################################################

			int i = 1;
			
			try {
				for (; i <= 6; i++) {
					try {
						while (KaiClient.getInstance().getServiceProvider().getServerInfoService().isInitializing())
							Thread.sleep(500);
						break;
					} catch (RemoteAccessException e) {
						Throwable cause = B2Utils.getCause(e);
						if (cause instanceof B2HostnameVerifierException) {
							B2HostnameVerifierException hve = (B2HostnameVerifierException)cause;
							if (JOptionPane.showConfirmDialog(mainWindow.getDesktopPane(), 
								hve.getMessage().trim()+"\n\nZertifikat trotzdem aktzeptieren?",
								"Verbindungsaufbau zu " + clientProperties.getProperty("server", "?"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION) {
								B2HostnameVerifier.addAcceptedSubject(hve.getSubjectDN());
							} else {
								throw hve;
							}
						}
						if (i<6) {
							B2Protocol.getInstance().severe("Try again... (" + i + "/5)");
							Thread.sleep(1000);
						} else {
							if (cause instanceof FileNotFoundException) {
								throw new RuntimeException("Server nicht erreichbar: " + Methods.getConnectionString());
							} else
								throw new RuntimeException(cause);
						}
					}
				}
			} catch (InterruptedException e1) {
				throw new RuntimeException(e1);
			}

				InstanceInfo serverInfo = KaiClient.getInstance().getServiceProvider().getServerInfoService().getServerInfo3(null, Methods.getRevision());

				InstanceInfo clientInfo = Methods.getClientInstanceInfo(serverInfo);
	
				if (!serverInfo.getVersion().equals("02.03") || !serverInfo.getRevision().equals(clientInfo.getRevision())) {
					if (serverInfo.isCloseOnVersionMismatch()) {
						throw new Exception(
										"Client/Server-Versionen sind unterschiedlich: 02.03 "
												+ clientInfo.getRevision() + "/ "
												+ serverInfo.getVersion() + " "
												+ serverInfo.getRevision());
					} else {
				    	JOptionPane jop = new JOptionPane(
								"Client/Server-Versionen sind unterschiedlich: 02.03 "
										+ clientInfo.getRevision() + "/ "
										+ serverInfo.getVersion() + " "
										+ serverInfo.getRevision(), JOptionPane.WARNING_MESSAGE);
				    	JDialog dlg = jop.createDialog(null, mainWindow.getWindowTitle());
				    	dlg.setVisible( true );
					}
				}
	// Character-Set pruefen
				if (!clientInfo.getCharSetName().equals(serverInfo.getCharSetName())) {
					Charset serverCharSet = B2Utils.getCharset(serverInfo.getCharSetName());
					if (serverCharSet == null)
						throw new RuntimeException("Server-Zeichensatz "
								+ serverInfo.getCharSetName()
								+ " wird nicht unterst\u00fctzt.");
					try {
						B2Utils.setCharset(serverCharSet);
					} catch (Exception e) {
						throw new RuntimeException(
								"Client-Zeichensatz konnte nicht ge\u00e4ndert werden: "
										+ e.getMessage());
					}
					if (!Charset.defaultCharset().displayName()
							.equals(serverCharSet.displayName())) {
						throw new RuntimeException(
								"Zeichens\u00e4tze von Client ("
										+ Charset.defaultCharset().displayName()
										+ ") und Server ("
										+ serverCharSet.displayName()
										+ ") sind unterschiedlich.");
					}
				}
				B2Parameter.getInstance().setProperty("hideTimes", Boolean.toString(serverInfo.isHideTimes()));
				B2Parameter.getInstance().setProperty("fotos.enabled", Boolean.toString(serverInfo.isFotos()));
				B2Parameter.getInstance().setProperty("fotos.max-size", Long.toString(serverInfo.getFotoMaxSize()));
	
				String windowTitle = serverInfo.getWindowTitleExt();
				String clientWindowTitle = clientInfo.getWindowTitleExt();
	
				if (!clientWindowTitle.equals(windowTitle)) {
					if (!windowTitle.isEmpty() && !clientWindowTitle.isEmpty())
						windowTitle += " - ";
					windowTitle += clientWindowTitle;
				}
	
				if (!windowTitle.isEmpty())
					setWindowTitle(getWindowTitle() + " - " + windowTitle);
	
				B2Parameter.getInstance().setProperty("ISCLIENT", "true");
	
				if (abgekoppelt) {
					setWindowTitle(getWindowTitle()
							+ " (ID: "
							+ B2Parameter.getInstance().get("ResourceID", "")
							+ ")");
				} else{
					meldeClient = B2Parameter.getInstance().get("meldeClient", "false").trim().toUpperCase().equals("TRUE");
	
				}
				clientProperties.setProperty("Connection", clientProperties.getProperty("sslEnabled", "false").equalsIgnoreCase("true") ? "Https" : "Http");
				clientProperties.remove("ServletUrl");
				con = new B2Connection(clientProperties, "Kai", "02.03");

				B2ConnectionClient client = con.getConnectionClient();
				if ((Object) client instanceof RmiDispatcher) {
					((RmiDispatcher) (Object) client).setService(KaiClient.getInstance().getServiceProvider().getIpLen10Service());
				}

			final ContextAnmeld ca = new ContextAnmeld();
			mainWindow.pushContext(ca);
			mainWindow.setMainPanel(new B2CustPanelAll(ca));

			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					B2ActionQueue.getInstance().addAndExecute(
							new B2Action(mainWindow.getContextStack().peek(), "REFR", "LOGIN"));
				}
			});
		

		if (serverInfo.isDemo()) {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					mainWindow.disableControls(null);
					setWindowTitle(getWindowTitle()+" Demo");
					B2ActionQueue.getInstance().addAndExecute(new B2Action(ca, "!demo", null));
				}
			});
		}
		else if (serverInfo.isSingleSignOn()) {
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						if (!abgekoppelt) {
							mainWindow.disableControls(null);
							B2ActionQueue.getInstance().addAndExecute(new B2Action(ca, "!singleSignOn", serverProperties.getProperty("singleSignOnContext")));
						}
					}
				});
			}

		} catch(Throwable e) {
			Throwable t = e;
			while (t.getCause() != null && t != t.getCause()) {
				if (t.getCause().getMessage() != null)
					t = t.getCause();
				else {
					if (t.getCause() instanceof ExceptionInInitializerError) {
						ExceptionInInitializerError e1 = (ExceptionInInitializerError)t.getCause();
						t = e1.getException();
					}
					else
						break;
				}
			}
			B2Protocol.getInstance().error(t);
			String msg = t.getMessage();
			if (msg == null) msg = "NullPointerException";
		    	JOptionPane jop = new JOptionPane(WordUtils.wrap(msg.replaceAll("\\n", " "), 100), JOptionPane.ERROR_MESSAGE);
	    	JDialog dlg = jop.createDialog(null, mainWindow.getWindowTitle());
	    	dlg.setVisible( true );
			destroyWindow(mainWindow);
		}

		// Einzeiler zu AWT / Applet: Pruefe, ob Sonderzeichen, z.B. Umlaute,
		// richtig angezeigt werden
		B2Protocol.getInstance().severe("Default Charset Encoding : " + 
		            new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding());
		
		if (B2Protocol.getInstance().getLevel().intValue()<=Level.FINE.intValue()) {
			B2Utils.dumpMap("Client Properties", clientProperties);
			B2Utils.dumpMap("Server Properties", serverProperties);
		}
		
    	isInInit = false;
    	
    }

	@Override
	public void execute(B2Action action) throws Throwable {
		try {
			super.execute(action);
		} finally {
			B2DialogWindow window = action.getContext().getWindow();
			if (con.getRetcode() == 95) {
				while (window.getContextStack().size()>2) {
					window.getContextStack().pop();
				}
				if (window.peekContext() instanceof ContextSelect) {
					((ContextSelect)window.peekContext()).isGesperrt = true;
				}
				window.setStatusText(con.getMessage());
			} else {
				if (window.peekContext() instanceof ContextSelect) {
					((ContextSelect)window.peekContext()).isGesperrt = false;
				}
			}
		}
	}
	
    public void destroy() {
    	KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);

		try {
			AnlBuProxy.getInstance().reset();
			if (con != null) con.close();
		} catch (Exception e) {
			B2Protocol.getInstance().severe(e.getMessage());
			B2Protocol.getInstance().error(e);
		}
		KaiClient.getInstance().destroy();
    }

/////////////////////////////////////////////////////////////////////////////
//
// Statuscodes pruefen, um uns nicht von StaleData Fehlermeldungen aufhalten
// zu lassen.
//
/////////////////////////////////////////////////////////////////////////////

	protected void checkCaches() throws Exception {
		if (user != null && con != null && !Arrays.equals(status,con.getStatus())) {
			if (cacheManager != null)
				if (status[0]!='\u0000' || status[1]!='\u0000' )
					cacheManager.refresh(user.getMandant().getMandant());
			System.arraycopy(con.getStatus(), 0, status, 0, 2);
		}
	}
	
	protected void clearCaches(boolean extended) throws Exception {
		for (B2DialogWindow window : getWindowList().values()) {
			SubCtrl.clearAllCaches(window.getContextStack(), false);
		}

		if (user != null) {
			cacheManager = new CacheManager(con, user.getMandant().getMandant());
			LookupFunktions.init(new LookupFunctionsClientProxy(cacheManager));
			KaiClient.getInstance().getServiceProvider().getServerInfoService().clearAllCaches(user.getMandant().getMandant());
		}

		if (extended) {
			XML.clearCaches();
			AnlBuProxy.getInstance().init(user == null ? null : user.getManHH(), true);
			for (B2DialogWindow window : getWindowList().values()) {
				Stack<B2DialogContext> stack = window.getContextStack();
				if (stack.size() > 1 && stack.get(1) instanceof ContextSelect) {
					ContextSelect context = (ContextSelect)stack.get(1);
					B2SubCtrl ctrl = SubCtrl.get(context.getClass());
					if (ctrl instanceof CtrlSelect)
						((CtrlSelect)ctrl).initContextAnlSKey(context);
				}
			}
		}
	}

    public void setManHH(ServiceProvider serviceProvider, Mandant mandant, Buchungskreis buckr) throws ServiceException {
    	
    	MandantenSperreException mse = null;
    	
    	if (mandant != null && !mandant.equals(user.getMandant())) {
			try {
				cacheManager = new CacheManager(con, mandant.getMandant());
			} catch (MandantenSperreException e) {
				mse = e;
			}
    		LookupFunktions.init(new LookupFunctionsClientProxy(cacheManager));
    	}
    	else if (mandant == null) {
    		cacheManager = null;
    	}

      	if (mandant != null && buckr != null 
				&& !(mandant.equals(user.getMandant()) && buckr.equals(user.getBuckr()))) {

			user.setMandant(serviceProvider, con, mandant.getMandant(), buckr.getBuckr());
			
			Buchungskreis buckrParams = user.getBuckrParams();
			if (buckrParams != null && !Optional.ofNullable(buckrParams.getExportdir()).orElse("").isEmpty()) {
				try {
					FileDialog.setDefaultDirectory(buckrParams.getExportdir());
				} catch (SecurityException e) {
					B2Protocol.getInstance().severe(e.getMessage());
				}
			} else {
				try {
					FileDialog.setDefaultDirectory("");
				} catch (SecurityException e) {
					B2Protocol.getInstance().severe(e.getMessage());
				}
			}
			con.setUser(user.getUser().getUserid(), user.getProfile(2));
			inventarStack.clear();
			if(!abgekoppelt && buckr != null) {
				Stapel.getInstance().init(true, SuchArt.I);
			} else {
				Stapel.getInstance().init(false, SuchArt.I);					
			}
			
		}
      	
      	if (mse != null)
      		throw mse;
      	
    }

    public void initFormatter(Buchungskreis buckrParams) {
    	if (buckrParams != null) {
    		try {
    			if (Optional.ofNullable(buckrParams.getInvnumformatclass()).orElse("").isEmpty()) {
    				InvNumFormatterFactory.getInstance().setFormatter(GenericPattern10.class.getName());
    			} else {
    				InvNumFormatterFactory.getInstance().setFormatter(buckrParams.getInvnumformatclass());
    			}
    		} catch(Exception e) {
    			InvNumFormatterFactory.getInstance().setFormatter(GenericPattern10.class.getName());
    			if (B2Protocol.getInstance().showLevel(Level.INFO)) {
    				B2Protocol.getInstance().error(e);
    			}
    		}
    	}
    }
    
    @SuppressWarnings("boxing")
	protected void showHelp() {
    	try {
			B2DialogWindow window = getFocusedWindow();
			if (window == null)
				window = mainWindow;
	
			B2DialogContext context = window.getContextStack().peek();
			if (B2Parameter.getInstance().get("createHelp", "false").equalsIgnoreCase("true")) {
	// F1-Sprungziel ermitteln und melden
				if (context.getAction().getActionObject() instanceof KeyEvent 
						&& ((KeyEvent)context.getAction().getActionObject()).isShiftDown()) {
					String jumpDest = context.getClass().getName();
					if (!Optional.ofNullable(context.helpParameter).orElse("").trim().isEmpty())
						jumpDest += ";" + context.helpParameter;
					mainWindow.setStatusText("F1-Sprungziel: " + jumpDest);
			        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			        cb.setContents(new StringSelection(jumpDest), null);
					return;
				} else {
					if (helpDialog != null)
						helpDialog.close();
					helpDialog = null;
				}
			}
			if (helpDialog == null) {
	// Hilfe-Datei ermitteln: erst im Verzeichnis ../help, sonst im Klassenpfad.
				File pdfFile = new File("../help/Kai-02.03-Handbuch.pdf");
				URL pdfLocation;
				if (pdfFile.exists())
					pdfLocation = pdfFile.toURI().toURL();
				else
					pdfLocation = ClassLoader.getSystemResource("help/Kai-02.03-Handbuch.pdf");
				if (pdfLocation == null) {
					mainWindow.setStatusText("Hilfe-Datei nicht gefunden.");
					return;
				}
	// Sprungziel-Datei ermitteln: ebenfalls erst im Verzeichnis ../help,
	// sonst im Klassenpfad.
				File csvFile = new File("../help/Kai-02.03-Handbuch.txt");
				URL jumpDestLocation;
				if (csvFile.exists())
					jumpDestLocation = csvFile.toURI().toURL();
				else
					jumpDestLocation = ClassLoader.getSystemResource("help/Kai-02.03-Handbuch.txt");
				if (jumpDestLocation == null) {
					mainWindow.setStatusText("Sprungmarken-Datei nicht gefunden.");
					return;
				}
				helpDialog = new HelpDialog(context, pdfLocation, jumpDestLocation, "Hilfe");
			} 

			helpDialog.jumpTo(context.getClass().getName(), context.getFocusCandidateName(), context.helpParameter);

    	} catch(Exception e) {
			mainWindow.setStatusText("" + B2Utils.getCause(e).getMessage());
		}
	}

	protected void showInfo() {
		try {
			InstanceInfo serverInfo = KaiClient.getInstance().getServiceProvider().getServerInfoService().getServerInfo3(user != null ? user.getUser() : null, Methods.getRevision());

			InstanceInfo clientInfo = Methods.getClientInstanceInfo(serverInfo);
	
			StringBuffer sb = new StringBuffer();
			sb.append(
					"<html><body><table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
			if (clientInfo.getProfile().equals("fat")) {
				sb.append("<tr><td><b>Einzelplatz-Installation</b><br></tr>");
			} else if (clientInfo.getProfile().equals("laptop")) {
				sb.append("<tr><td><b>KaiLaptop-Installation</b><br></tr>");
			} else if (clientInfo.getProfile().equals("client")) {
				sb.append("<tr><td><b>Client</b><br></tr>");
			}
			sb.append("<tr><td>Version</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getVersion())
					.append("</td></tr>");
			sb.append("<tr><td>Revision</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getRevision())
					.append("</td></tr>");
			sb.append("<tr><td>Java-Version</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getJavaVersion())
					.append("</td></tr>");
			sb.append("<tr><td>Zeichensatz</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getCharSetName())
					.append("</td></tr>");
			if (clientInfo.getWorkingDirectory() != null) sb.append("<tr><td>Arbeitsverzeichnis</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getWorkingDirectory())
					.append("</td></tr>");
			if (clientInfo.getLogDir() != null) sb.append("<tr><td>Logs-Verzeichnis</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getLogDir())
					.append("</td></tr>");
			if (clientInfo.getProfile().equalsIgnoreCase("fat")
					|| clientInfo.getProfile().equalsIgnoreCase("laptop")) {
				if (clientInfo.getProfile().equalsIgnoreCase("fat")) {
					if (clientInfo.getDownloadDir() != null)
					sb.append(
									"<tr><td>Download-Verzeichnis</td><td>:&nbsp;</td>")
							.append("<td>").append(
									clientInfo.getDownloadDir())
							.append("</td></tr>");
				}
				if (clientInfo.getDumpDir() != null) sb.append(
								"<tr><td>Dump-Verzeichnis</td><td>:&nbsp;</td>")
						.append("<td>").append(
								clientInfo.getDumpDir())
						.append("</td></tr>");
				if (clientInfo.isFotos()) sb.append(
									"<tr><td>Maximale Foto-Gr\u00f6\u00dfe</td><td>:&nbsp;</td>")
							.append("<td>")
							.append(clientInfo.getFotoMaxSize())
							.append(" KB</td></tr>");
				if (serverInfo.getDatabaseName() != null) sb.append("<tr><td>Datenbank</td><td>:&nbsp;</td>").append("<td>").append(
						serverInfo.getDatabaseName())
						.append("</td></tr>");
				sb.append("<tr><td>Datenbank-Version</td><td>:&nbsp;</td>").append("<td>").append(
								serverInfo.getDbVersion())
						.append("</td></tr>");
			} else {
				if (clientInfo.getConnection() != null) sb.append("<tr><td>Verbindung</td><td>:&nbsp;</td>").append("<td>").append(clientInfo.getConnection())
						.append("</td></tr>");
			}
			sb.append(
							"<tr><td valign=\"top\">Hauptspeicher</td><td valign=\"top\">:&nbsp;</td>")
					.append("<td>").append(Methods.getMemInfo(clientInfo))
					.append("</td></tr>");
	
			if (clientInfo.getProfile().equalsIgnoreCase("client")) {
				sb.append("<tr></tr>");
				sb.append("<tr><td><b>Server</b><br></tr>");
				sb.append("<tr><td>Version</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getVersion())
						.append("</td></tr>");
				sb.append("<tr><td>Revision</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getRevision())
						.append("</td></tr>");
				sb.append("<tr><td>Java-Version</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getJavaVersion())
						.append("</td></tr>");
				sb.append("<tr><td>Zeichensatz</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getCharSetName())
						.append("</td></tr>");
				if (serverInfo.getWorkingDirectory() != null) sb.append("<tr><td>Arbeitsverzeichnis</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getWorkingDirectory())
						.append("</td></tr>");
				if (serverInfo.getLogDir() != null) sb.append("<tr><td>Logs-Verzeichnis</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getLogDir())
						.append("</td></tr>");
				if (serverInfo.getDownloadDir() != null) sb.append("<tr><td>Download-Verzeichnis</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getDownloadDir())
						.append("</td></tr>");
				if (serverInfo.getDumpDir() != null) sb.append("<tr><td>Dump-Verzeichnis</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getDumpDir())
						.append("</td></tr>");
				if (serverInfo.isFotos()) sb.append("<tr><td>Maximale Foto-Gr\u00f6\u00dfe</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getFotoMaxSize())
						.append(" KB</td></tr>");
				if (serverInfo.getDatabaseName() != null) sb.append("<tr><td>Datenbank</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getDatabaseName())
						.append("</td></tr>");
				sb.append("<tr><td>Datenbank-Version</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getDbVersion())
						.append("</td></tr>");
				if (serverInfo.getConnection() != null && !serverInfo.getConnection().trim().isEmpty())
					sb.append("<tr><td>Kontext-Pfad</td><td>:&nbsp;</td>").append("<td>").append(serverInfo.getConnection())
							.append("</td></tr>");
				sb.append(
								"<tr><td valign=\"top\">Hauptspeicher</td><td valign=\"top\">:&nbsp;</td>")
						.append("<td>")
						.append(Methods.getMemInfo(serverInfo))
						.append("</td></tr>");
			}
			sb.append("</table></body></html>");

			JOptionPane.showConfirmDialog(this, sb.toString(),
					"Konfiguration", JOptionPane.DEFAULT_OPTION,
					JOptionPane.INFORMATION_MESSAGE);
		} catch (Throwable t) {
			throw new RuntimeException(B2Protocol.getInstance()
					.error(t));
		}
	}

	protected void duplicateWindow() {
	}

	public void addToInventarStack(DtaInv inv) {
		if (!inv.pKey.nummer.isContentEmpty()) {
			if (!Methods.isInTemplateRange(inv.pKey.nummer.toString())) {
				if (inventarStack.size() == 0) {
					inventarStack.add(0,inv);
				} else {
					boolean found = false;
					for (DtaInv invOnStack : inventarStack) {
						if (invOnStack.data.bez.toString().equals(inv.data.bez.toString())) {
							found = true;
							break;
						}
					}
					if (!found) {
						inventarStack.add(0,inv);
						// Wenn wir hier zu viele Eintraege auf dem Stack haben, werfen wir ein paar raus.
						while (inventarStack.size()>25)
							inventarStack.remove(inventarStack.size()-1);
					}
				}
			}
		}
	}

	public void removeFromInventarStack(String invNummer) {
		for (DtaInv invOnStack : inventarStack) {
			if (invNummer.equals(invOnStack.pKey.nummer.toString())) {
				inventarStack.remove(invOnStack);
				break;
			}
		}
	}

	public Map<String, DtaInv> getInventarStack() {
		Map<String, DtaInv> m = new LinkedHashMap<String, DtaInv>();
		for (DtaInv inv : inventarStack) {
			m.put(inv.pKey.nummer.toString(), inv);
		}
		return m;
	}

	public void clearInventarStack() {
		inventarStack.clear();
	}

	protected boolean beforeCloseApplication(B2DialogWindow window) {
		boolean result = isInInit;
		if (!result)
			result = (JOptionPane.showConfirmDialog(window.getDesktopPane(),
				"M\u00f6chten Sie die Anwendung beenden?",
				"Anwendung beenden",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION);
		return result;
	}

}
