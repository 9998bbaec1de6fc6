/*
 * Runs two tests against one shared client test context that is started in a temporary directory
 * before all tests and stopped after them. The first test builds a dialog controller and window
 * without a screen, routes the connection to the in-process IpLen10Service, logs in as ADMIN and
 * checks the user name and the status text. The second test starts KaiClient with no Spring
 * profile and an unknown connection. It expects startup to fail with an
 * UnsatisfiedDependencyException about ServiceProvider, then restores the global parameters.
 */
package de.ixnovo.Kai.utils.sapExport;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogController;
import de.ixnovo.ScreenItems2.B2DialogWindow;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;
import org.springframework.beans.factory.UnsatisfiedDependencyException;

/**
 * Anmeldung am SAP-Export (ContextLogin/CtrlLogin) auf den Services im eigenen Prozess (Profil
 * fat).
 */
class SapExportTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Throwable {
		KaiClientTestContext.start(dir);
	}

	@AfterAll
	static void stop() throws Exception {
		KaiClientTestContext.stop();
	}

	@Test
	@SuppressWarnings("unchecked")
	void t2Anmeldung() throws Throwable {
		// Objenesis creates the controller without running any constructor, so the fields the test
		// needs are filled in by hand below.
		DialogController dc = new ObjenesisStd().newInstance(DialogController.class); // ohne Fenster
		// Puts the controller into B2DialogController's static instances map under its own class.
		Field instances = B2DialogController.class.getDeclaredField("instances");
		instances.setAccessible(true);
		((Map<Class<?>, B2DialogController>) instances.get(null)).put(DialogController.class, dc);
		dc.status = new char[2];
		dc.con = new B2Connection(new Properties(), "Kai", "02.03");
		((RmiDispatcher) dc.con.getConnectionClient()).setService(KaiClientTestContext.ctx.getBean(IpLen10Service.class));
		B2DialogWindow window = new B2DialogWindow(dc, null);
		// Sets the private refreshPending flag of the window to true by reflection.
		Field anzeige = B2DialogWindow.class.getDeclaredField("refreshPending");
		anzeige.setAccessible(true);
		anzeige.set(window, true);
		// Injects the dependencies of a new CtrlLogin from the test Spring context.
		KaiClientTestContext.ctx.getAutowireCapableBeanFactory().autowireBean(new CtrlLogin());

		ContextLogin login = (ContextLogin) window.pushContext(new ContextLogin());
		login.mandant = "";
		login.userid = "ADMIN";
		login.password = "admin";
		dc.execute(new B2Action(login, "!login", null));
		assertEquals("Administrator", dc.user.getUser().getName());
		assertEquals("Angemeldet: Administrator", window.getStatusText()); // ohne lizenzierten Mandanten
	}

	/**
	 * Ohne Profil und mit einer unbekannten Connection startet Spring wie beim Kai-Client ohne
	 * Profil; ohne Profil gibt es dann keinen ServiceProvider.
	 */
	@Test
	void startMitUnbekannterConnection() throws Throwable {
		// Saves the active profile so the finally block can restore it for later tests.
		String profil = B2Parameter.getInstance().get("spring.profiles.active");
		B2Parameter.getInstance().remove("spring.profiles.active");
		CompletableFuture<Throwable> fehler = new CompletableFuture<>();
		Thread.UncaughtExceptionHandler vorher = Thread.getDefaultUncaughtExceptionHandler();
		// The startup failure is expected on another thread, so the default handler records the
		// first uncaught throwable.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> fehler.complete(e));
		try {
			KaiClient.main(new String[] {"Connection=unbekannt"});
			// Waits at most 30 seconds; a timeout fails the test.
			Throwable e = fehler.get(30, TimeUnit.SECONDS);
			assertInstanceOf(UnsatisfiedDependencyException.class, e, () -> e.toString());
			assertTrue(e.getMessage().contains("ServiceProvider"), e.getMessage());
			assertNull(B2Parameter.getInstance().get("spring.profiles.active"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(vorher);
			B2Parameter.getInstance().remove("Connection");
			B2Parameter.getInstance().setProperty("spring.profiles.active", profil);
		}
	}
}
