/*
 * Entry point of the setup tool. A static block configures logging and parameters and registers a
 * shutdown hook. init reads configMode from the client properties and makes sure ../ini exists.
 * For the Server, Client and Laptop modes, it decrypts the matching ini file into a context,
 * pushes that context and queues a REFR action. For RemoveService, it stops and removes the
 * Windows service named in Server.ini and closes the window. Any other mode shows an error dialog
 * and closes the window.
 */
package de.ixnovo.Kai.setup;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.client.KaiLookAndFeel;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.ScreenItems2.B2DialogController;
import de.ixnovo.ScreenItems2.B2DialogWindow;
import de.ixnovo.halloServer.ShutdownHook;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.setup.windows.WindowsService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public class DialogController extends B2DialogController {
   /**
    * One controller per config mode; the dialog context types are handled by these controllers.
    */
   public CtrlServerConfig			CTRL_SERVERCONFIG			= new CtrlServerConfig();
   public CtrlClientConfig				CTRL_CLIENTCONFIG				= new CtrlClientConfig();
   public CtrlLaptopConfig				CTRL_LAPTOPCONFIG				= new CtrlLaptopConfig();

   public static DialogController getInstance() {
      return (DialogController)B2DialogController.getInstance(DialogController.class);
   }
   
   public static void main(String[] args) {
      new DialogController(args).init();
   }
   
   static {
      B2Protocol.getInstance().setLogThreadName(true);
      B2Parameter.getInstance().setProperty("TRIM_STRINGS", "true");
      B2Parameter.getInstance().setProperty("defaultHeight", "1000");
		String applicationTitle = "Kai Setup (Version 02.03"+Methods.getImplVersion()+")";

		B2Protocol.getInstance().severe(applicationTitle);

		// Shutdown
		try {
			Runtime.getRuntime().addShutdownHook(new ShutdownHook(applicationTitle));
		}
		catch(SecurityException e) {
			B2Protocol.getInstance().finer(e.getMessage());
		}
   }
   
   public DialogController() {
      this(new String[0]);
   }
      
   private DialogController(String[] args) {
		super(args, "Kai Setup (02.03"+Methods.getImplVersion()+")", "/png/kai2.png");
   }

	/**
	 * A missing file yields empty Properties, so the form opens with its defaults. Otherwise the
	 * whole file is decrypted into memory before being parsed, and the streams are closed in
	 * reverse order of opening.
	 */
	private Properties loadConfigProperties (File configFile) throws IOException {
   	Properties properties = new Properties();
		if (configFile.exists()) {
			FileInputStream inputStream = new FileInputStream(configFile);
			if (inputStream != null)
				try {
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					try {
						B2Utils.decryptStream(inputStream, outputStream);
						ByteArrayInputStream decryptInputStream = new ByteArrayInputStream(outputStream.toByteArray());
						try {
							properties.load(decryptInputStream);
						}
						finally {
							decryptInputStream.close();
						}
					}
					finally {
						outputStream.close();
					}
				}
				finally {
					inputStream.close();
				}
		}
   	return properties;
	}

   @Override
   public void init() {
      B2Parameter.getInstance().setProperty("BtfLookAndFeel", KaiLookAndFeel.class.getName());
      // super.init runs first; mainWindow and clientProperties are used after it.
      super.init();
      try {
      	/*
      	 * configMode aus den Client-Properties: Server, Client, Laptop oder RemoveService
        	*/
         String configMode = clientProperties.getProperty("configMode", "");
         setWindowTitle("Kai (02.03"+Methods.getImplVersion()+") - " + configMode + " Konfiguration");
         // Verzeichnis ../ini anlegen
         File file = new File("../ini");
         if ( ! file.exists() )
            file.mkdir();

         // Checks again because mkdir can fail silently; stopping here keeps a save from failing
         // later.
         if ( ! file.exists() )
            throw new Exception("Verzeichnis " + file.getName() + " kann nicht erstellt werden.");
         
         B2XmlContext startContext;
         // configMode prüfen
         if (configMode.equalsIgnoreCase("SERVER")) {
				startContext = new ContextServerConfig();
				((ContextServerConfig) startContext).configFile = new File("../ini/Server.ini");
				((ContextServerConfig) startContext).startExeFile = new File("Server.exe");
				((ContextServerConfig) startContext).editedProperties = loadConfigProperties (((ContextServerConfig) startContext).configFile);
			}
         else if (configMode.equalsIgnoreCase("CLIENT")) {
				startContext = new ContextClientConfig();
				((ContextClientConfig) startContext).configFile = new File("../ini/Client.ini");
				((ContextClientConfig) startContext).editedProperties = loadConfigProperties (((ContextClientConfig) startContext).configFile);
         }
         else if (configMode.equalsIgnoreCase("LAPTOP")) {
				startContext = new ContextLaptopConfig();
				((ContextLaptopConfig) startContext).configFile = new File("../ini/Laptop.ini");
				((ContextLaptopConfig) startContext).editedProperties = loadConfigProperties (((ContextLaptopConfig) startContext).configFile);
         }
				else if (configMode.equalsIgnoreCase("REMOVESERVICE")) {
					// Service removal runs only on Windows and only when Server.ini exists. Errors
					// are logged, and the window is closed in every case.
					if (System.getProperty("os.name").toUpperCase().startsWith("WIN") && new File("../ini/Server.ini").exists()) {
						try {
							Properties properties = loadConfigProperties (new File("../ini/Server.ini"));
							String serviceName = properties.getProperty("ServiceName", null);
							if (serviceName != null) {
								B2Protocol.getInstance().severe("ServiceName: " + serviceName);
								if (serviceName != null && WindowsService.serviceExists(serviceName)) {
									if (WindowsService.isServiceRunning(serviceName)) {
										WindowsService.stopService(serviceName);
									}
									WindowsService.removeService(serviceName);
								}
							}
						} catch (Throwable t) {
							B2Protocol.getInstance().error(t);
						}
					}
					// The early return skips the start context and leaves startupComplete unset.
					destroyWindow(mainWindow);
					return;
				}
         else
            throw new Exception("Wert \"" + configMode + "\" " +
					"ist für Parameter \"configMode\" ungültig. \nGültige Werte sind Server, Client, Laptop.");

			B2Parameter.getInstance().setProperty("htmlButtons", "false");

         mainWindow.pushContext(startContext);

         B2ActionQueue.getInstance().addAndExecute(new B2Action(startContext, "REFR", null));
      }
      catch (Throwable t) {
         B2Protocol.getInstance().error(t);
         // After the error dialog, the window is destroyed, but the method continues to the
         // logging and sets startupComplete.
         new JOptionPane(t.getMessage(), JOptionPane.ERROR_MESSAGE).createDialog(null, mainWindow.getWindowTitle()).setVisible(true);
         destroyWindow(mainWindow);
      }
      
      // The encoding of a default OutputStreamWriter shows the platform default charset.
      B2Protocol.getInstance().severe("Default Charset Encoding : " + new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding());
      if (B2Protocol.getInstance().showLevel(Level.FINER)) {
         B2Utils.dumpMap("Client Properties", clientProperties);
         B2Utils.dumpMap("Server Properties", serverProperties);
      }
      
      startupComplete = true;
   }
   
   @Override
   protected boolean beforeCloseApplication(B2DialogWindow window) {
      // A confirmation is needed only when more than the start context is stacked. A YES answer
      // counts because OK_OPTION equals YES_OPTION.
      if (window.getContextStack().size() > 1) {
         return JOptionPane.showConfirmDialog(window.getDesktopPane(), "Möchten Sie die Anwendung beenden?", "Anwendung beenden", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
      }
      else
         return true;   
   }
   
}
