/*
 * Starts the Swing client. main copies the command-line arguments into B2Parameter and starts the
 * StartupLogger. It then launches a background thread that picks a Spring profile ("fat", "client"
 * or "laptop") and the server, proxy and SSL properties from the configured connection, and runs
 * Spring Boot with this class as the source. Meanwhile the main thread sets the look and feel and
 * shows a progress bar that runs startup, which polls the StartupLogger until it stops or the user
 * cancels. Spring passes its context to setApplicationContext, which keeps it statically for
 * getInstance, getAppCtx and destroy.
 */
package de.ixnovo.Kai.client;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Connections.B2HostnameVerifier;
import de.ixnovo.Kai.Images;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.client.abi.CtrlAbi;
import de.ixnovo.Kai.client.anl.CtrlAnl;
import de.ixnovo.Kai.client.freeitemsdef.CtrlFid;
import de.ixnovo.Kai.client.gang.CtrlGang;
import de.ixnovo.Kai.client.layoutdef.CtrlLayoutDef;
import de.ixnovo.Kai.client.select.CtrlSelect;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.serverInfoService.StartupLogger;
import de.ixnovo.jGoodies.look.LookAndFeel;
import de.ixnovo.spring.configurer.CryptPropertyPlaceholderConfigurer;

import java.util.Optional;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.poi.util.IOUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@SpringBootApplication
@Component
public class KaiClient implements ApplicationContextAware {
    /**
     * Filled by getInstance from the application context on its first call.
     */
    @Autowired
    private static KaiClient instance;

    /**
     * Needs setApplicationContext to have run first, because otherwise _applicationContext is
     * still null when the bean is looked up.
     */
    public static KaiClient getInstance() {
        if (KaiClient.instance == null)
            KaiClient.instance = KaiClient._applicationContext.getBean(KaiClient.class);

        return KaiClient.instance;
    }

    /**
     * The controllers and the ServiceProvider are injected from the Spring context; before
     * injection the getters return null.
     */
    @Autowired
    private CtrlAbi ctrlAbi;
    @Autowired
    private CtrlAnl ctrlAnl;
    @Autowired
    private CtrlFid ctrlFid;
    @Autowired
    private CtrlGang ctrlGang;
    @Autowired
    private CtrlSelect ctrlSelect;
    @Autowired
    private CtrlLayoutDef ctrlLayoutDef;
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Static and shared by getInstance, getAppCtx and destroy; it is set only by
     * setApplicationContext.
     */
    private static ApplicationContext _applicationContext;

    /**
     * Each construction creates a DialogController without keeping it. handleContextStart later
     * reaches a controller through DialogController.getInstance().
     */
    public KaiClient() {
        new DialogController();
    }

    public CtrlAbi getCtrlAbi() { return ctrlAbi; }

    public CtrlAnl getCtrlAnl() { return ctrlAnl; }

    public CtrlFid getCtrlFid() { return ctrlFid; }

    public CtrlGang getCtrlGang() { return ctrlGang; }

    public CtrlSelect getCtrlSelect() { return ctrlSelect; }

    public CtrlLayoutDef getCtrlLayoutDef() { return ctrlLayoutDef; }

    public ServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    public ApplicationContext getAppCtx() {
        return _applicationContext;
    }

    /**
     * Does nothing until a context has been set. SpringApplication.exit closes the context, and
     * the generator supplies exit code 0.
     */
    public void destroy() {
        if (_applicationContext != null)
            SpringApplication.exit(_applicationContext, new ExitCodeGenerator[]{() -> 0});
    }

    /**
     * Declared static so that Spring can create this configurer without first creating a
     * KaiClient.
     */
    @Bean
    public static CryptPropertyPlaceholderConfigurer configurer() {
        CryptPropertyPlaceholderConfigurer result = new CryptPropertyPlaceholderConfigurer();
        result.setInitFromParameters(true);
        return result;
    }

    /**
     * Runs once the context is refreshed, after the injected fields above have been filled.
     */
    @EventListener
    public void handleContextStart(ContextRefreshedEvent cse) {
        DialogController.getInstance().init();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        KaiClient._applicationContext = applicationContext;
    }


    /**
     * Startet die Anwendung.
     * Ermittelt vorab je nach Konfiguration die Verbindungsart.
     *
     * @param args Aufrufparameter
     */
    public static void main(String[] args) throws Throwable {
        // Groessenbegrenzung fuer POI-Byte-Arrays aufheben
        IOUtils.setByteArrayMaxOverride(Integer.MAX_VALUE);

        // Einlesen der Konfig-Datei, falls vorhanden
        if (args.length > 0) {
            // A first argument without "=" is loaded as the configuration file before the loop
            // runs. The loop then stores it again: for args ["kai.conf", "Connection=local"],
            // kai.conf is loaded, args[0] is set to "kai.conf" and Connection is set to "local".
            if (args[0].indexOf("=") == -1) {
                // Conf-File einlesen
                B2Parameter.getInstance().load(args[0]);
            }

            // Parameter verarbeiten, falls vorhanden
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.indexOf("=") == -1) {
                    // Start-Pfad setzen
                    B2Parameter.getInstance().setProperty("args[" + i + "]", args[i]);
                } else {
                    // key=value
                    String[] keyValue = arg.split("=", 2);

                    // in Konfig ablegen
                    B2Parameter.getInstance().setProperty(keyValue[0], keyValue[1]);
                }
            }
        }

        // Einlesen der Konfig-Datei abgeschlossen
        StartupLogger.getInstance().start();
        
        // Verbindungsdaten ermitteln
        Thread verbindungsVorbereitung = new Thread(() -> {
            // Runs on its own thread so the progress bar can be shown while Spring starts. Any
            // exception ends in an error dialog and exit code 1.
            try {
                // string- und array-Felder gekuerzt belegen
                B2Parameter.getInstance().setProperty("TRIM_STRINGS", "true");

                // Spring-Logging abschalten, sofern LogSpring nicht gesetzt ist
                if (B2Parameter.getInstance().get("LogSpring", "false").equalsIgnoreCase("false")) {
                    // Must be set before app.run, because the logging system is chosen when Spring
                    // starts.
                    System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
                }

                // Present?
                String profile = B2Parameter.getInstance().get("spring.profiles.active");

                // Only when no profile was configured are the profile and the server settings
                // derived here. Otherwise the configured values are used as they are.
                if (profile == null) {
                    // Offline?
                    boolean abgekoppelt = B2Parameter.getInstance().get("Abgekoppelt", "nein").trim().toUpperCase().equals("JA");

                    if (abgekoppelt) {
                        // Abgekoppelt = "ja" => Laptop
                        profile = "laptop";

                        // With any other syncConnection value, the profile is still "laptop" and
                        // the server settings are left unchanged.
                        String connection = B2Parameter.getInstance().get("syncConnection");

                        if ("IpLen10".equals(connection)) {
                            // Without a ":port" part the port stays as given in server.port, else 8443.
                            String[] ipPort = B2Parameter.getInstance().get("syncHost", "localhost:8443").split(":", 2);
                            B2Parameter.getInstance().setProperty("server.address", ipPort[0]);
                            B2Parameter.getInstance().setProperty("server.port", ipPort.length == 2 ? ipPort[1] : B2Parameter.getInstance().get("server.port", "8443"));
                            B2Parameter.getInstance().setProperty("server.servlet.contextPath", "");
                            B2Parameter.getInstance().setProperty("client.ssl.enabled", "true");
                            B2Parameter.getInstance().setProperty("proxy.enabled", "false");
                            B2Parameter.getInstance().remove("proxy.address");
                            B2Parameter.getInstance().remove("proxy.port");
                        } else if ("http".equals(connection) || "https".equals(connection))
                        {
                            String[] servletUrl = B2Parameter.getInstance().get("syncServletUrl", "http:").split(":", 2);
                            if (servletUrl.length == 2 && servletUrl[1].length() >= 2) {
                                // http://127.0.0.1/kai
                                String[] ipPortContext = servletUrl[1].substring(2).split("/", 2);
                                String[] ipPort = ipPortContext[0].split(":", 2);
                                B2Parameter.getInstance().setProperty("server.address", ipPort[0]);
                                if (ipPort.length == 2)
                                    B2Parameter.getInstance().setProperty("server.port", ipPort[1]);
                                if (ipPortContext.length == 2) {
                                    String[] contextParts = ipPortContext[1].split("/", 2);
                                    B2Parameter.getInstance().setProperty("server.servlet.contextPath", "/" + contextParts[0]);
                                }
                            }
                            // The proxy settings are copied from the proxy, proxyHost and
                            // proxyPort parameters. SSL follows the connection value, not the
                            // scheme written in the URL.
                            B2Parameter.getInstance().setProperty("proxy.enabled", B2Parameter.getInstance().get("proxy", "false"));
                            B2Parameter.getInstance().setProperty("proxy.address", B2Parameter.getInstance().get("proxyHost"));
                            B2Parameter.getInstance().setProperty("proxy.port", B2Parameter.getInstance().get("proxyPort"));
                            B2Parameter.getInstance().setProperty("client.ssl.enabled", "https".equals(connection) ? "true" : "false");
                        }
                    } else {
                        // Connection kodiert die für uns notwendigen Konfigurationen.
                        // Wir wollen hier "Einzelplatz" (fat) oder "Mehrplatz" (client) Einstellungen erzeugen...
                        String connection = B2Parameter.getInstance().get("Connection");

                        // Connection "IpLen10" or http/https gives the "client" profile, and
                        // "local" gives "fat". Any other value leaves profile null and the server
                        // settings unchanged.
                        if ("IpLen10".equals(connection)) {
                            profile = "client";
                            String[] ipPort = B2Parameter.getInstance().get("Ip-Adresse", "localhost:8443").split(":", 2);
                            B2Parameter.getInstance().setProperty("server.address", ipPort[0]);
                            B2Parameter.getInstance().setProperty("server.port", ipPort.length == 2 ? ipPort[1] : B2Parameter.getInstance().get("server.port", "8443"));
                            B2Parameter.getInstance().setProperty("server.servlet.contextPath", "");
                            B2Parameter.getInstance().setProperty("client.ssl.enabled", "true");
                            B2Parameter.getInstance().setProperty("proxy.enabled", "false");
                            B2Parameter.getInstance().remove("proxy.address");
                            B2Parameter.getInstance().remove("proxy.port");
                        } else if ("local".equals(connection)) {
                            // The "fat" profile activates FatConfig, which loads the server
                            // services into this process, reached on localhost:8080 without SSL or
                            // proxy.
                            profile = "fat";
                            B2Parameter.getInstance().setProperty("server.address", "localhost");
                            B2Parameter.getInstance().setProperty("server.port", "8080");
                            B2Parameter.getInstance().setProperty("server.servlet.contextPath", "");
                            B2Parameter.getInstance().setProperty("client.ssl.enabled", "false");
                            B2Parameter.getInstance().setProperty("proxy.enabled", "false");
                            B2Parameter.getInstance().remove("proxy.address");
                            B2Parameter.getInstance().remove("proxy.port");
                        } else if ("http".equals(connection) || "https".equals(connection)) {
                            profile = "client";
                            // Parsed exactly like syncServletUrl above.
                            String[] servletUrl = B2Parameter.getInstance().get("ServletUrl", "http:").split(":", 2);
                            if (servletUrl.length == 2 && servletUrl[1].length() >= 2) {
                                // http://127.0.0.1/kai
                                String[] ipPortContext = servletUrl[1].substring(2).split("/", 2);
                                String[] ipPort = ipPortContext[0].split(":", 2);
                                B2Parameter.getInstance().setProperty("server.address", ipPort[0]);
                                if (ipPort.length == 2)
                                    B2Parameter.getInstance().setProperty("server.port", ipPort[1]);
                                if (ipPortContext.length == 2) {
                                    String[] contextParts = ipPortContext[1].split("/", 2);
                                    B2Parameter.getInstance().setProperty("server.servlet.contextPath", "/" + contextParts[0]);
                                }
                            }
                            B2Parameter.getInstance().setProperty("proxy.enabled", B2Parameter.getInstance().get("proxy", "false"));
                            B2Parameter.getInstance().setProperty("proxy.address", B2Parameter.getInstance().get("proxyHost"));
                            B2Parameter.getInstance().setProperty("proxy.port", B2Parameter.getInstance().get("proxyPort"));
                            B2Parameter.getInstance().setProperty("client.ssl.enabled", "https".equals(connection) ? "true" : "false");
                        }
                    }

                    // Stored back so that later readers of B2Parameter see the chosen profile.
                    B2Parameter.getInstance().setProperty("spring.profiles.active", profile);
                }

                // Spring starten...
                String profileText = "fat".equals(profile) ? "Einzelplatz" : "client".equals(profile) ? "Client" : "laptop".equals(profile) ? "Laptop" : "?";
                // Only when SSL is on, the profile is not "fat" and no trust store is configured
                // (empty or blank) is the subject "Kai" registered with B2HostnameVerifier.
                if (!"fat".equals(profile) && B2Parameter.getInstance().get("client.ssl.enabled", "false").equalsIgnoreCase("true"))
                    if (B2Parameter.getInstance().get("client.ssl.trust-store", "").trim().isEmpty())
                        B2HostnameVerifier.addAcceptedSubject("Kai");

                // Default properties have the lowest priority in Spring, so values from the
                // configuration or the arguments override them.
                SpringApplication app = new SpringApplication(KaiClient.class);
                Properties properties = new Properties();
                // The application name combines the profile text (for example "Client"), the fixed
                // "02.03" and Methods.getImplVersion().
                properties.setProperty("spring.application.name", "Kai " + profileText + " (Version " + "02.03" + Methods.getImplVersion() + ")");
                // No embedded web server is started in the client.
                properties.setProperty("spring.main.web-application-type", "none"); // none oder servlet
                if (profile != null)
                    properties.setProperty("spring.profiles.active", profile);
                app.setDefaultProperties(properties);

                app.setHeadless(false); // Swing-Oberflaeche benoetigt
                // Blocks this thread until the context has started. Startup failures reach the
                // catch block below.
                app.run(args);
            } catch (Exception e) {
                // The message of the Throwable returned by B2Protocol is shown. System.exit(1)
                // then ends the whole JVM, including the progress bar on the main thread.
                Throwable t = B2Protocol.getInstance().error(e);
                // Fehler anzeigen und Programm beenden
                String windowTitle = "Kai Client (Version " + "02.03" + Methods.getImplVersion() + ")";
                new JOptionPane("Fehler: " + t.getMessage(), JOptionPane.ERROR_MESSAGE).createDialog(null, windowTitle).setVisible(true);
                System.exit(1);
            } finally {
                // Stops the logger on success and on failure alike. startup polls isActive, so its
                // loop can end once the logger reports itself inactive.
                StartupLogger.getInstance().stop();
            }
        });
        // Started before the look and feel is set, so Spring startup runs in parallel with the
        // progress bar.
        verbindungsVorbereitung.start();

        // Look & Feel vorsetzen
        B2Parameter.getInstance().setProperty("BtfLookAndFeel", KaiLookAndFeel.class.getName());
        LookAndFeel.getInstance();

        // Names KaiClient and "startup", which matches the static startup(B2ProgressBar, Object[])
        // method below.
        B2ProgressBar pbar = new B2ProgressBar("Start", KaiClient.class, "startup", null, true);
        pbar.setIcon(Images.IMG_KAI_128x128);
        pbar.start();
        pbar.setCancelWaitTime(0);
        // An exception recorded by the progress bar is rethrown from main, and a cancel ends the
        // process with code 1.
        if (pbar.getLastException() != null) throw pbar.getLastException();
        if (pbar.isCancelled()) System.exit(1);
    }

    /**
     * Polls the StartupLogger every 500 ms until the user cancels or the logger is no longer
     * active, then returns "OK". token counts the characters fetched so far: after a fetch of 120
     * characters, the next call passes 120.
     */
    public static String startup(B2ProgressBar sender, Object[] params) throws Exception {
        int token = 0;
        while (!sender.isCancelled() && StartupLogger.getInstance().isActive()) {
            String startupLog = StartupLogger.getInstance().get(token);
            // A null result counts as empty, so token is not advanced.
            String abgeholt = Optional.ofNullable(startupLog).orElse("");
            if (!abgeholt.isEmpty())
                token += startupLog.length();

            // Keine Prozessorverschwendung!
            Thread.sleep(500L);
        }
        return "OK";
    }
}
