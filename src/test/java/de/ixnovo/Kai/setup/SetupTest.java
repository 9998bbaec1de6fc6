package de.ixnovo.Kai.setup;

import static org.junit.jupiter.api.Assertions.*;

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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;

/**
 * T1: die Server-Konfiguration des Setups wird verschlüsselt gespeichert (CtrlServerConfig) und
 * so wieder gelesen, wie das Setup sie beim Start lädt.
 */
class SetupTest {

	@TempDir
	Path dir;

	@Test
	@SuppressWarnings("unchecked")
	void serverIniSpeichernUndLaden() throws Throwable {
		DialogController dc = new ObjenesisStd().newInstance(DialogController.class); // ohne Fenster
		Field instances = B2DialogController.class.getDeclaredField("instances");
		instances.setAccessible(true);
		((Map<Class<?>, B2DialogController>) instances.get(null)).put(DialogController.class, dc);
		B2DialogWindow window = new B2DialogWindow(dc, null);
		Field anzeige = B2DialogWindow.class.getDeclaredField("refreshPending");
		anzeige.setAccessible(true);
		anzeige.set(window, true);
		new CtrlServerConfig();
		window.pushContext(new B2DialogContext(dc, null));

		ContextServerConfig config = new ContextServerConfig();
		config.configFile = dir.resolve("Server.ini").toFile();
		config.editedProperties = new Properties();
		window.pushContext(config);
		config.sslEnabled = false;
		config.port = "8482";
		dc.execute(new B2Action(config, "!save", null));

		assertFalse(Files.readString(dir.resolve("Server.ini"), StandardCharsets.ISO_8859_1).contains("server.port"));
		Method laden = DialogController.class.getDeclaredMethod("loadConfigProperties", File.class);
		laden.setAccessible(true);
		ContextServerConfig wieder = new ContextServerConfig();
		wieder.editedProperties = (Properties) laden.invoke(dc, config.configFile);
		assertEquals("server", wieder.editedProperties.getProperty("spring.profiles.active"));
		window.pushContext(wieder);
		assertEquals("8482", wieder.port);
		assertFalse(wieder.sslEnabled);
		assertEquals("../database/Kai", wieder.savedProperties.getProperty("Kai_dbName"));
	}
}
