/*
 * Integration test for Sync between two sides: a Kai server running in a separate JVM on a free
 * port with its own Derby database, and a laptop context running in this process. start launches
 * the server, points the client parameters at it and polls until the server has finished
 * initialising. The single test saves a unit of measure on the server, downloads it to the laptop,
 * saves an inventory locally and uploads it, then checks each side through its own services. stop
 * removes the port parameter and shuts down both sides.
 */
package de.ixnovo.Kai;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.*;
import static org.junit.jupiter.api.Assertions.*;

import com.caucho.hessian.client.HessianProxyFactory;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.client.ClientConfig;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventurService.InventurService;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Datenabgleich des Laptops (Services im eigenen Prozess) mit einem Kai Server in einem
 * eigenen Prozess über Hessian: Download der Daten des Mandanten, Upload der Inventuren.
 */
class SyncTest {

	@TempDir
	static Path dir;
	static Process server;
	static ServiceProvider remote;

	@BeforeAll
	static void start() throws Throwable {
		// Binding port 0 lets the operating system pick a free port, which is released again
		// before the server process binds it.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The server runs in a child JVM that uses the same java executable and class path, and
		// its output goes to server.log in the temp dir.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"de.ixnovo.Kai.server.KaiServer", "server.address=localhost", "server.port=" + port, "Kai_dbClass=Derby",
				"Kai_dbName=" + dir.resolve("server"), "DumpDir=" + dir.resolve("serverdump")).redirectErrorStream(true)
				.redirectOutput(dir.resolve("server.log").toFile()).start();
		KaiClientTestContext.start(dir.resolve("laptop"));
		B2Parameter.getInstance().setProperty("server.address", "localhost");
		B2Parameter.getInstance().setProperty("server.port", String.valueOf(port));
		remote = ClientConfig.createServiceProvider();
		// Polls every 500 ms and swallows connection errors until the server process has exited or
		// more than 240 retries (about two minutes) have passed, then rethrows the last error.
		for (int i = 0;; i++) {
			try {
				if (!remote.getServerInfoService().isInitializing())
					break;
			} catch (RuntimeException e) {
				if (i > 240 || !server.isAlive())
					throw e;
			}
			Thread.sleep(500);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		B2Parameter.getInstance().remove("server.port");
		server.destroy();
		KaiClientTestContext.stop();
	}

	@Test
	void s4DownloadUndUpload() throws Throwable {
		User user = remote.getUserService().login("", "ADMIN", B2Utils.encryptAES("admin"), false);
		Buchungskreis buckr = remote.getMandantenService().getBuchungskreis(user, "001", "0000");
		MengenEinheit kg = new MengenEinheit();
		kg.setMandant("001");
		kg.setBuckr("0000");
		kg.setEinheit("KG");
		kg.setBezeichnung("Kilogramm");
		remote.getMengenEinheitService().saveMengenEinheit(user, kg);

		// The argument array is positional, and the two providers swap places between !download
		// and !upload: the side that holds the data comes first.
		assertEquals("Vorgang durchgeführt.", Sync.sync(null, new Object[] { remote, sp(), user, buckr, "LAPTOP1", null, "!download", null }));
		assertEquals("Kilogramm", sp().getMengenEinheitService().getMengeneinheit(user, buckr, "KG").getBezeichnung());

		AbiStamm abi = new AbiStamm();
		abi.setMandant("001");
		abi.setBuckr("0000");
		abi.setAbinummer("2026");
		abi.setBezeichnung("Laptop-Inventur");
		abi.setInventurleiter("ADMIN");
		// The inventory is saved through the laptop's own bean, so only the upload below can bring
		// it to the server.
		ctx.getBean(InventurService.class).saveInventur(user, abi);
		assertEquals("Vorgang durchgeführt.", Sync.sync(null, new Object[] { sp(), remote, user, buckr, "LAPTOP1", null, "!upload", null }));
		// A separate Hessian proxy reads the server's inventories directly, without going through
		// the laptop context, to show that the upload arrived.
		InventurService inventuren = (InventurService) new HessianProxyFactory().create(InventurService.class,
				"http://localhost:" + B2Parameter.getInstance().get("server.port") + "/inventurService");
		assertEquals("Laptop-Inventur", inventuren.getAllInventuren(user, buckr, null).get(0).getBezeichnung());
	}
}
