package de.ixnovo.Kai.setup;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2DialogController;
import de.ixnovo.ScreenItems2.B2DialogWindow;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;

/**
 * Die Server-Konfiguration des Setups wird verschlüsselt gespeichert (CtrlServerConfig) und
 * so wieder gelesen, wie das Setup sie beim Start lädt.
 */
class SetupTest {

	@TempDir
	Path dir;

	DialogController dc;
	B2DialogWindow window;

	@BeforeEach
	@SuppressWarnings("unchecked")
	void fenster() throws Exception {
		// Objenesis skips the constructor, so no window is opened.
		dc = new ObjenesisStd().newInstance(DialogController.class); // ohne Fenster
		// The static instances map is keyed by controller class; registering dc there makes
		// lookups of DialogController return this instance.
		Field instances = B2DialogController.class.getDeclaredField("instances");
		instances.setAccessible(true);
		((Map<Class<?>, B2DialogController>) instances.get(null)).put(DialogController.class, dc);
		window = new B2DialogWindow(dc, null);
		// With refreshPending set, the window does not try to redraw on a screen.
		Field anzeige = B2DialogWindow.class.getDeclaredField("refreshPending");
		anzeige.setAccessible(true);
		anzeige.set(window, true);
		// A base context must be on the stack before the configuration contexts are pushed.
		window.pushContext(new B2DialogContext(dc, null));
	}

	@Test
	void serverIniSpeichernUndLaden() throws Throwable {
		// Constructed only for its side effects; the instance is not kept.
		new CtrlServerConfig();

		ContextServerConfig config = new ContextServerConfig();
		config.configFile = dir.resolve("Server.ini").toFile();
		config.editedProperties = new Properties();
		// The push fills the fields from editedProperties, as alteClientIniOhneProxy shows. The
		// fields set afterwards are the values that get saved.
		window.pushContext(config);
		config.sslEnabled = false;
		config.port = "8482";
		dc.execute(new B2Action(config, "!save", null));

		// The file is written encrypted, so the key name must not appear in plain text. ISO-8859-1
		// maps every byte, so reading cannot fail on decoding.
		assertFalse(Files.readString(dir.resolve("Server.ini"), StandardCharsets.ISO_8859_1).contains("server.port"));
		// loadConfigProperties is private; reflection reads the file the same way the setup does
		// when it starts.
		Method laden = DialogController.class.getDeclaredMethod("loadConfigProperties", File.class);
		laden.setAccessible(true);
		ContextServerConfig wieder = new ContextServerConfig();
		wieder.editedProperties = (Properties) laden.invoke(dc, config.configFile);
		// The saved file carries the active profile "server", although the test never set it.
		assertEquals("server", wieder.editedProperties.getProperty("spring.profiles.active"));
		window.pushContext(wieder);
		assertEquals("8482", wieder.port);
		assertFalse(wieder.sslEnabled);
		// savedProperties is only filled by the push at 166.
		assertEquals("../database/Kai", wieder.savedProperties.getProperty("Kai_dbName"));
	}

	/** Client im Mehrplatz-Modus ohne Port: Speichern meldet "Port erforderlich." und schreibt nichts. */
	@Test
	void clientIniOhnePort() throws Throwable {
		new CtrlClientConfig();
		ContextClientConfig config = new ContextClientConfig();
		config.configFile = dir.resolve("Client.ini").toFile();
		config.editedProperties = new Properties();
		window.pushContext(config);
		config.port = null;
		ServiceValidationException e = assertThrows(ServiceValidationException.class, () -> dc.execute(new B2Action(config, "!save", null)));
		assertEquals("Port erforderlich.", e.getMessage());
		// Validation fails before anything is written, so no file is created.
		assertFalse(config.configFile.exists());
	}

	/** Alte Client.ini mit http-Verbindung ohne Proxy-Angaben: der Dialog übernimmt Server und Port. */
	@Test
	void alteClientIniOhneProxy() throws Throwable {
		new CtrlClientConfig();
		ContextClientConfig config = new ContextClientConfig();
		config.editedProperties = new Properties();
		config.editedProperties.setProperty("Connection", "http");
		config.editedProperties.setProperty("ServletUrl", "http://kaihost:8090/kai/servlet");
		window.pushContext(config);
		assertEquals("kaihost:8090:/kai", config.address + ":" + config.port + ":" + config.contextPath);
	}
}
