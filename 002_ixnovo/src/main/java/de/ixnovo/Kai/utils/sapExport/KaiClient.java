/*
 * Starts the Kai desktop client: main turns command-line arguments into B2Parameter entries,
 * derives a Spring profile plus server, proxy and SSL settings from the "Connection" parameter,
 * then boots Spring on a background thread while the main thread shows a startup progress bar.
 * That progress bar is handed KaiClient.class and the name "startup", and startup polls
 * StartupLogger while it reports itself active; the Spring thread stops that logger in its finally
 * block. Spring stores its context through setApplicationContext in a static field that
 * getInstance, getAppCtx and destroy depend on, and handleContextStart initializes the
 * DialogController once the context is refreshed.
 */
package de.ixnovo.Kai.utils.sapExport;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Connections.B2HostnameVerifier;
import de.ixnovo.Kai.Images;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.client.KaiLookAndFeel;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.serverInfoService.StartupLogger;
import de.ixnovo.jGoodies.look.LookAndFeel;
import de.ixnovo.spring.configurer.CryptPropertyPlaceholderConfigurer;

import java.util.Optional;
import java.util.Properties;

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

/**
 * Hauptklasse des Kai-Clients
 */
@SpringBootApplication
@Component
public class KaiClient implements ApplicationContextAware {
    @Autowired
    private static KaiClient instance;

    /**
     * Lazily fetches the bean from the stored context, so setApplicationContext must have run
     * first; otherwise _applicationContext is null and this call throws a NullPointerException.
     */
    public static KaiClient getInstance() {
        if (instance == null) {
            instance = _applicationContext.getBean(KaiClient.class);
        }
        return instance;
    }

    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Static so getInstance can reach the context without an instance; it is written only by
     * setApplicationContext.
     */
    private static ApplicationContext _applicationContext;

    public KaiClient() {
        new DialogController();
    }

    public ServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    public ApplicationContext getAppCtx() {
        return _applicationContext;
    }

    /**
     * Does nothing if no context was stored; otherwise closes it through SpringApplication.exit
     * with exit code 0.
     */
    public void destroy() {
        if (_applicationContext != null) {
            SpringApplication.exit(_applicationContext, (ExitCodeGenerator) () -> 0);
        }
    }

    /**
     * Static, so Spring can create this configurer without first creating KaiClient.
     */
    @Bean
    public static CryptPropertyPlaceholderConfigurer configurer() {
        CryptPropertyPlaceholderConfigurer result = new CryptPropertyPlaceholderConfigurer();
        result.setInitFromParameters(true);
        return result;
    }

    /**
     * Runs on every ContextRefreshedEvent, so a refreshed context calls init again.
     */
    @EventListener
    public void handleContextStart(ContextRefreshedEvent cse) {
        DialogController.getInstance().init();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        _applicationContext = applicationContext;
    }

    /**
     * Hauptprogramm
     * @param args init-Datei-Name oder Kommandozeilen-Parameter
     * @throws Throwable im schlimmsten Fall
     */
    public static void main(String[] args) throws Throwable {
        // als erstes ini-Datei zuordnen, falls existent
        if (args.length > 0) {
            // Only the first argument, and only when it has no '=', is loaded as a parameter file;
            // it is still stored as args[0] by the loop below.
            if (args[0].indexOf("=") == -1) {
                B2Parameter.getInstance().load(args[0]);
            }
            // Parameter speichern
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                // A plain argument is kept under its position: "kai.ini" at index 0 becomes the
                // key args[0].
                if (arg.indexOf("=") == -1) {
                    B2Parameter.getInstance().setProperty("args[" + i + "]", args[i]);
                } else {
                    // The limit of 2 splits at the first '=' only, so "a=b=c" gives key "a" and
                    // value "b=c".
                    String s[] = arg.split("=", 2);
                    B2Parameter.getInstance().setProperty(s[0], s[1]);
                }
            }
        }

        // StartupLogger initialisieren
        StartupLogger.getInstance().start();

        // Spring in separatem Thread hochfahren
        Thread t = new Thread(() -> {
            // The finally block stops StartupLogger even when startup fails, which ends the
            // polling loop in startup.
            try {
                B2Parameter.getInstance().setProperty("TRIM_STRINGS","true");
                // BEGINN PROFIL FESTLEGEN
                String profile = B2Parameter.getInstance().get("spring.profiles.active");

                // Derivation happens only when no profile was given; an explicit
                // spring.profiles.active leaves every server, proxy and SSL setting untouched.
                if (profile == null) {
                    // nicht explizit gesetzt. => anhand der Verbindungsart ein Profil festlegen.
                    String connection = B2Parameter.getInstance().get("Connection");
                    if ("IpLen10".equals(connection)) {
                        profile = "client";

                        // The "Ip-Adresse" value is "host:port", for example "host:8443"; without
                        // a colon the port stays as given in server.port, else 8443.
                        String[] ipPort = B2Parameter.getInstance().get("Ip-Adresse", "localhost:8443").split(":", 2);
                        B2Parameter.getInstance().setProperty("server.address", ipPort[0]);
                        B2Parameter.getInstance().setProperty("server.port", ipPort.length == 2 ? ipPort[1] : B2Parameter.getInstance().get("server.port", "8443"));
                        B2Parameter.getInstance().setProperty("server.servlet.contextPath", "/kai");

                        B2Parameter.getInstance().setProperty("client.ssl.enabled", "true");
                        B2Parameter.getInstance().setProperty("proxy.enabled", "false");
                        B2Parameter.getInstance().remove("proxy.address");
                        B2Parameter.getInstance().remove("proxy.port");
                    } else if ("local".equals(connection)) {
                        // Einzelplatz
                        profile = "fat";

                        B2Parameter.getInstance().setProperty("server.address", "localhost");
                        B2Parameter.getInstance().setProperty("server.port", "8080");
                        B2Parameter.getInstance().setProperty("server.servlet.contextPath", "/kai");

                        B2Parameter.getInstance().setProperty("client.ssl.enabled", "false");
                        B2Parameter.getInstance().setProperty("proxy.enabled", "false");
                        B2Parameter.getInstance().remove("proxy.address");
                        B2Parameter.getInstance().remove("proxy.port");
                    } else if ("http".equals(connection) || "https".equals(connection)) {
                        profile = "client";

                        String[] servletUrl = B2Parameter.getInstance().get("ServletUrl", "http:").split(":", 2);
                        if (servletUrl.length == 2 && servletUrl[1].length() >= 2) {
                            String[] ipPortContext = servletUrl[1].substring(2).split("/", 2);
                            String[] ipPort = ipPortContext[0].split(":", 2);
                            B2Parameter.getInstance().setProperty("server.address", ipPort[0]);
                            // Without a port or path in the URL, the existing server.port and
                            // context path values stay.
                            if (ipPort.length == 2) {
                                B2Parameter.getInstance().setProperty("server.port", ipPort[1]);
                            }
                            if (ipPortContext.length == 2) {
                                B2Parameter.getInstance().setProperty("server.servlet.contextPath", "/" + ipPortContext[1]);
                            }
                        }

                        // Proxy settings are copied from the parameters proxy, proxyHost and
                        // proxyPort, with proxy defaulting to false.
                        B2Parameter.getInstance().setProperty("proxy.enabled", B2Parameter.getInstance().get("proxy", "false"));
                        B2Parameter.getInstance().setProperty("proxy.address", B2Parameter.getInstance().get("proxyHost"));
                        B2Parameter.getInstance().setProperty("proxy.port", B2Parameter.getInstance().get("proxyPort"));

                        // SSL is enabled only when Connection is exactly "https".
                        B2Parameter.getInstance().setProperty("client.ssl.enabled", "https".equals(connection) ? "true" : "false");
                    }
                    B2Parameter.getInstance().setProperty("spring.profiles.active", profile);
                }

                // Label for the application name; "laptop" only appears when that profile is set
                // explicitly, since the derivation above never chooses it.
                String profileText = "fat".equals(profile) ? "Einzelplatz" : "client".equals(profile) ? "Client" : "laptop".equals(profile) ? "Laptop" : "?";
                if (!"fat".equals(profile) && B2Parameter.getInstance().get("client.ssl.enabled", "false").equalsIgnoreCase("true")) {
                    // With SSL on outside the "fat" profile and a blank or absent trust store, the
                    // subject "Kai" is added to B2HostnameVerifier.
                    if (B2Parameter.getInstance().get("client.ssl.trust-store","").trim().isEmpty()) {
                        B2HostnameVerifier.addAcceptedSubject("Kai");
                    }
                }

                SpringApplication app = new SpringApplication(new Class[]{KaiClient.class});
                Properties properties = new Properties();
                properties.setProperty("spring.application.name", "Kai " + profileText + " (Version " + "02.03" + Methods.getImplVersion() + ")");
                // No embedded web server is started in this context, so the server.* values set
                // above do not open a local port here.
                properties.setProperty("spring.main.web-application-type", "none");
                if (profile != null) {
                    properties.setProperty("spring.profiles.active", profile);
                }
                app.setDefaultProperties(properties);
                // Headless mode is turned off so Swing windows can be opened.
                app.setHeadless(false);
                // The raw arguments are passed on as well; Spring reads those of the form
                // --key=value as properties.
                app.run(args);
            } finally {
                // Startup-Logger beenden
                StartupLogger.getInstance().stop();
            }
        });
        // From here Spring starts concurrently with the look-and-feel setup and the progress bar
        // on the main thread.
        t.start();

        // Laf setzen
        B2Parameter.getInstance().setProperty("BtfLookAndFeel", KaiLookAndFeel.class.getName());
        LookAndFeel.getInstance();

        // Startbildschirm nutzen
        B2ProgressBar pbar = new B2ProgressBar("Start",
                KaiClient.class, "startup", null,
                true);
        pbar.setIcon(Images.IMG_KAI_128x128);
        pbar.start();
        pbar.setCancelWaitTime(0);

        // ggf. Fehler
        if (pbar.getLastException() != null) {
            // An exception the progress bar recorded is rethrown from main.
            throw pbar.getLastException();
        }
        // A cancelled start ends the whole process with status 1, the Spring thread included.
        if (pbar.isCancelled()) {
            System.exit(1);
        }
    }

    /**
     * Startoptimierung, damit man nicht nur irgendetwas sieht, sonderen auch eine Statusmeldung.
     */
    public static String startup(B2ProgressBar sender, Object[] params) throws Exception {
        // Spring runterzählen
        int token = 0;
        // Polls every 500 ms until the user cancels or StartupLogger is no longer active; token
        // grows by each non-empty chunk's length, so chunks of 40 and 25 characters leave it at
        // 65.
        while (!sender.isCancelled() && StartupLogger.getInstance().isActive()) {
            final String startupLog = StartupLogger.getInstance().get(token);
            if (!Optional.ofNullable(startupLog).orElse("").isEmpty()) {
                token += startupLog.length();
            }
            Thread.sleep(500);
        }

        // The returned text is fixed; cancellation is read by main through pbar.isCancelled.
        return "OK";
    }
}
