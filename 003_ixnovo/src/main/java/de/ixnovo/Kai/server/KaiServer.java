/*
 * Entry point of the server: reads the configuration file and key=value arguments into
 * B2Parameter, then picks the Spring profile and logging. It then starts Spring Boot with those
 * parameters. Any failure during start-up is logged, the startup logger is stopped, and the
 * process exits with code 1.
 */
package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.server.services.serverInfoService.StartupLogger;

import java.util.Properties;

import org.apache.poi.util.IOUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * Startet den Kai Server (Profil "server": REST unter api.base.path, Hessian-Services, SSE, Batch).
 * Aufruf: KaiServer <Konfig-Datei> [key=value ...]
 */
@SpringBootApplication
public class KaiServer {

    public static void main(String[] args) throws Throwable {
        // Groessenbegrenzung fuer POI-Byte-Arrays aufheben
        IOUtils.setByteArrayMaxOverride(Integer.MAX_VALUE);

        // Einlesen der Konfig-Datei und der Parameter key=value
        if (args.length > 0 && args[0].indexOf("=") == -1)
            B2Parameter.getInstance().load(args[0]);
        // Every argument is stored: plain ones under args[i], so the file name also appears as
        // args[0]. split with limit 2 keeps later = signs in the value, so a=b=c sets a to b=c.
        for (int i = 0; i < args.length; i++) {
            if (args[i].indexOf("=") == -1) {
                B2Parameter.getInstance().setProperty("args[" + i + "]", args[i]);
            } else {
                String[] keyValue = args[i].split("=", 2);
                B2Parameter.getInstance().setProperty(keyValue[0], keyValue[1]);
            }
        }

        StartupLogger.getInstance().start();
        try {
            // Spring-Logging abschalten, sofern LogSpring nicht gesetzt ist
            if (B2Parameter.getInstance().get("LogSpring", "false").equalsIgnoreCase("false"))
                System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");

            // Defaults to server and writes the result back, so B2Parameter and the Spring
            // defaults name the same profile.
            String profile = B2Parameter.getInstance().get("spring.profiles.active", "server");
            B2Parameter.getInstance().setProperty("spring.profiles.active", profile);

            SpringApplication app = new SpringApplication(KaiServer.class);
            Properties properties = new Properties();
            properties.setProperty("spring.application.name", "Kai Server (Version " + "02.03" + Methods.getImplVersion() + ")");
            properties.setProperty("spring.main.web-application-type", "servlet");
            properties.setProperty("spring.profiles.active", profile);
            app.setDefaultProperties(properties);
            // Die Parameter (Konfig-Datei, key=value) gehen allen anderen Einstellungen vor
            app.addInitializers(ctx -> ctx.getEnvironment().getPropertySources()
                    .addFirst(new PropertiesPropertySource("B2Parameter", B2Parameter.getInstance().getProperties())));
            // Spring runs inside the try, so errors while building the context also end in exit
            // code 1.
            app.run(args);
        } catch (Throwable t) {
            B2Protocol.getInstance().error(t);
            StartupLogger.getInstance().stop();
            System.exit(1);
        }
    }
}
