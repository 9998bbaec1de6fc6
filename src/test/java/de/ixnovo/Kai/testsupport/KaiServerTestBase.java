package de.ixnovo.Kai.testsupport;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Kai.server.KaiServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;

/**
 * Gemeinsame Basis der Server-Tests: der Spring-Kontext des Kai Servers (KaiServer, Profil "server",
 * Servlet-Server auf einem freien Port von localhost) auf einer eingebetteten Derby-Datenbank in
 * einem temporären Verzeichnis, so eingerichtet wie KaiServer.main (B2Parameter vor allen anderen
 * Einstellungen). Alle Testklassen, die davon erben, teilen sich einen Kontext (Spring cached ihn),
 * also eine Datenbank: jeder Test legt eigene Sätze an.
 */
@SpringBootTest(classes = KaiServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("server")
@ContextConfiguration(initializers = KaiServerTestBase.Parameter.class)
public abstract class KaiServerTestBase {

	/** Verzeichnis der Datenbank und des DumpDir dieses Testlaufs */
	public static final Path DIR;

	static {
		try {
			// Created once per JVM in the static initializer, so every subclass shares it with the
			// cached context.
			DIR = Files.createTempDirectory("kaitest");
		} catch (IOException e) {
			// A checked exception cannot leave a static initializer, so it is wrapped.
			throw new UncheckedIOException(e);
		}
	}

	/** Die Parameter, die KaiServer.main aus Konfig-Datei und Aufruf liest */
	public static class Parameter implements ApplicationContextInitializer<ConfigurableApplicationContext> {
		@Override
		public void initialize(ConfigurableApplicationContext ctx) {
			// B2Parameter is a singleton: these values stay set for the rest of the JVM, including
			// for other contexts.
			B2Parameter p = B2Parameter.getInstance();
			p.setProperty("spring.profiles.active", "server");
			p.setProperty("server.address", "localhost");
			p.setProperty("Kai_dbClass", "Derby");
			p.setProperty("Kai_dbName", DIR.resolve("Kai").toString());
			p.setProperty("DumpDir", DIR.resolve("dump").toString());
			p.setProperty("Download", DIR.resolve("download").toString());
			// addFirst gives these properties precedence over every other property source of the
			// context.
			ctx.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("B2Parameter", p.getProperties()));
		}
	}
}
