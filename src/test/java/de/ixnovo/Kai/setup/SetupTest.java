/*
 * Checks that the server, client and laptop setup dialogs save their ini files and read them back,
 * without showing a screen. Each test builds the matching Ctrl…Config first; the new object is not
 * kept, so only its construction matters. It then pushes a context with a fresh Properties onto
 * the window and sets the fields. It sends "!save" (or "!searchCertificate") through the shared
 * dialog controller. Saved files are read back through the private loadConfigProperties, the same
 * way the setup loads them at startup.
 */
package de.ixnovo.Kai.setup;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.dateiFilter;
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

import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;

/**
 * Die Server-Konfiguration des Setups wird verschlüsselt gespeichert (CtrlServerConfig) und
 * so wieder gelesen, wie das Setup sie beim Start lädt.
 */
class SetupTest {

	/**
	 * JUnit gives each test a new directory, so each ini file starts out absent.
	 */
	@TempDir
	Path dir;

	DialogController dc;
	B2DialogWindow window;

	@BeforeEach
	@SuppressWarnings("unchecked")
	void fenster() throws Exception {
		// Objenesis creates the instance without running its constructor, so no main window is
		// built and every field keeps its default value.
		dc = new ObjenesisStd().newInstance(DialogController.class); // ohne Fenster
		// The controller is put into the static instances map of B2DialogController, keyed by
		// class, so code that looks up the DialogController instance gets this one.
		Field instances = B2DialogController.class.getDeclaredField("instances");
		instances.setAccessible(true);
		((Map<Class<?>, B2DialogController>) instances.get(null)).put(DialogController.class, dc);
		window = new B2DialogWindow(dc, null);
		// Setting refreshPending to true makes the window behave as if a redraw were already
		// queued, so it draws nothing.
		Field anzeige = B2DialogWindow.class.getDeclaredField("refreshPending");
		anzeige.setAccessible(true);
		anzeige.set(window, true);
		// A plain base context goes on the stack first, so every config context the tests push
		// sits on top of it.
		window.pushContext(new B2DialogContext(dc, null));
	}

	@Test
	void serverIniSpeichernUndLaden() throws Throwable {
		new CtrlServerConfig();

		ContextServerConfig config = new ContextServerConfig();
		config.configFile = dir.resolve("Server.ini").toFile();
		config.editedProperties = new Properties();
		// The fields are set only after the push, because pushing fills them from editedProperties
		// (see alteClientIniOhneProxy) and would overwrite earlier values.
		window.pushContext(config);
		config.sslEnabled = false;
		// For the server the port is a String; the client and laptop contexts take an int (see
		// iniBehaeltWeitereEintraege).
		config.port = "8482";
		dc.execute(new B2Action(config, "!save", null));

		// The file is read as ISO-8859-1 text and must not contain the key "server.port" in plain
		// form. This shows the content is written encrypted.
		assertFalse(Files.readString(dir.resolve("Server.ini"), StandardCharsets.ISO_8859_1).contains("server.port"));
		// loadConfigProperties is private, so it is called through reflection on the same
		// controller.
		Method laden = DialogController.class.getDeclaredMethod("loadConfigProperties", File.class);
		laden.setAccessible(true);
		ContextServerConfig wieder = new ContextServerConfig();
		wieder.editedProperties = (Properties) laden.invoke(dc, config.configFile);
		// The save added the active Spring profile "server" itself; the test never set it.
		assertEquals("server", wieder.editedProperties.getProperty("spring.profiles.active"));
		// Pushing the second context fills port and sslEnabled from the properties that were just
		// loaded, which closes the round trip.
		window.pushContext(wieder);
		assertEquals("8482", wieder.port);
		assertFalse(wieder.sslEnabled);
		// savedProperties holds a database name the test never set, so saving writes the default
		// "../database/Kai".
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
		// A null port fails validation, and the exception comes out of execute before any file is
		// created, as the exists check proves.
		config.port = null;
		ServiceValidationException e = assertThrows(ServiceValidationException.class, () -> dc.execute(new B2Action(config, "!save", null)));
		assertEquals("Port erforderlich.", e.getMessage());
		assertFalse(config.configFile.exists());
	}

	/** Alte Client.ini mit http-Verbindung ohne Proxy-Angaben: der Dialog übernimmt Server und Port. */
	@Test
	void alteClientIniOhneProxy() throws Throwable {
		new CtrlClientConfig();
		// No configFile is set, since this test only pushes the context and never saves.
		ContextClientConfig config = new ContextClientConfig();
		config.editedProperties = new Properties();
		config.editedProperties.setProperty("Connection", "http");
		config.editedProperties.setProperty("ServletUrl", "http://kaihost:8090/kai/servlet");
		window.pushContext(config);
		assertEquals("kaihost:8090:/kai", config.address + ":" + config.port + ":" + config.contextPath);
	}

	/** Einträge der ini, die der Dialog nicht zeigt, bleiben beim Speichern erhalten. */
	@Test
	void iniBehaeltWeitereEintraege() throws Throwable {
		Method laden = DialogController.class.getDeclaredMethod("loadConfigProperties", File.class);
		laden.setAccessible(true);

		new CtrlClientConfig();
		ContextClientConfig client = new ContextClientConfig();
		client.configFile = dir.resolve("Client.ini").toFile();
		client.editedProperties = new Properties();
		// "LogSpring" is not a field of the dialog, so it can only survive if saving merges the
		// edited fields into the existing properties.
		client.editedProperties.setProperty("LogSpring", "true");
		window.pushContext(client);
		client.port = 8444;
		dc.execute(new B2Action(client, "!save", null));
		assertEquals("true", ((Properties) laden.invoke(dc, client.configFile)).getProperty("LogSpring"));

		new CtrlLaptopConfig();
		ContextLaptopConfig laptop = new ContextLaptopConfig();
		laptop.configFile = dir.resolve("Laptop.ini").toFile();
		laptop.editedProperties = new Properties();
		laptop.editedProperties.setProperty("Abgekoppelt", "ja");
		window.pushContext(laptop);
		laptop.port = 8444;
		dc.execute(new B2Action(laptop, "!save", null));
		assertEquals("ja", ((Properties) laden.invoke(dc, laptop.configFile)).getProperty("Abgekoppelt"));

		new CtrlServerConfig();
		ContextServerConfig server = new ContextServerConfig();
		server.configFile = dir.resolve("Server.ini").toFile();
		server.editedProperties = new Properties();
		server.editedProperties.setProperty("DumpDir", "../dump");
		window.pushContext(server);
		server.port = "8444";
		dc.execute(new B2Action(server, "!save", null));
		assertEquals("../dump", ((Properties) laden.invoke(dc, server.configFile)).getProperty("DumpDir"));
	}

	/** Die Zertifikat-Auswahl bietet nur .p12 an, die als PKCS12 geladen werden, kein .crt. */
	@Test
	void zertifikatAuswahlOhneCrt() throws Throwable {
		new CtrlLaptopConfig();
		ContextLaptopConfig laptop = new ContextLaptopConfig();
		laptop.editedProperties = new Properties();
		window.pushContext(laptop);
		// dateiFilter runs the action on this thread while a helper thread reads the filter of the
		// file chooser that opens and cancels the chooser.
		FileFilter filter = dateiFilter(() -> dc.execute(new B2Action(laptop, "!searchCertificate", null)));
		assertTrue(filter.accept(new File("kai.p12")));
		assertFalse(filter.accept(new File("ca.crt")));

		new CtrlClientConfig();
		ContextClientConfig client = new ContextClientConfig();
		client.editedProperties = new Properties();
		window.pushContext(client);
		// For the client and server dialogs the test only checks that a ".crt" name is rejected;
		// it does not check that ".p12" is accepted.
		assertFalse(dateiFilter(() -> dc.execute(new B2Action(client, "!searchCertificate", null))).accept(new File("ca.crt")));

		new CtrlServerConfig();
		ContextServerConfig server = new ContextServerConfig();
		server.editedProperties = new Properties();
		window.pushContext(server);
		assertFalse(dateiFilter(() -> dc.execute(new B2Action(server, "!searchCertificate", null))).accept(new File("kai.crt")));
	}
}
