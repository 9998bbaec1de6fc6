/*
 * Checks that the Spring services read, count, insert, update and delete rows on a Derby database:
 * measurement units through MengenEinheitService and connections through ConnectionService. One
 * application context is built once before all tests from three service implementations and a
 * temporary directory, and it is closed after them. Both tests share that context and its
 * database, so each one deletes the rows it adds and resets what it changes, and the counts
 * asserted by the other test still hold.
 */
package de.ixnovo.spring;

import static de.ixnovo.Kai.testsupport.KaiTestContext.buckr;
import static de.ixnovo.Kai.testsupport.KaiTestContext.user;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.connectionService.ConnectionService;
import de.ixnovo.Kai.server.services.connectionService.ConnectionServiceImpl;
import de.ixnovo.Kai.server.services.journalService.JournalServiceImpl;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitService;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitServiceImpl;
import de.ixnovo.Kai.testsupport.KaiTestContext;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * SQLHelper auf Derby: Lesen über Suchschlüssel und Id, Zählen (MengenEinheitServiceImpl, das über
 * das Old-Kai schreibt) und Anlegen, Ändern, Löschen (ConnectionServiceImpl).
 */
class SQLHelperDerbyTest {

	@TempDir
	static Path dir;
	static AnnotationConfigApplicationContext ctx;
	static MengenEinheitService service;

	@BeforeAll
	static void start() {
		// The services are taken from this context, so their SQL runs against the database that
		// KaiTestContext.start sets up under dir.
		ctx = KaiTestContext.start(dir, MengenEinheitServiceImpl.class, ConnectionServiceImpl.class, JournalServiceImpl.class);
		service = ctx.getBean(MengenEinheitService.class);
	}

	@AfterAll
	static void stop() throws Exception {
		KaiTestContext.stop(ctx);
	}

	@Test
	void mengenEinheitInsertFindUpdateCountDelete() throws Exception {
		User u = user("ADMIN");
		Buchungskreis bk = buckr("001", "0000");
		assertEquals(1, service.getMengenEinheitCount(u, bk)); // STK aus create.sql

		MengenEinheit kg = new MengenEinheit();
		kg.setMandant("001");
		kg.setBuckr("0000");
		kg.setEinheit("KG");
		kg.setBezeichnung("Kilogramm");
		// The returned object carries the generated id, so it replaces kg; the later update and
		// delete depend on that id.
		kg = service.saveMengenEinheit(u, kg);
		assertNotNull(kg.getId());
		assertEquals("Kilogramm", service.getMengeneinheit(u, bk, "KG").getBezeichnung());

		kg.setBezeichnung("Kilo");
		// kg now has an id, so this save must update the row rather than insert a second KG.
		service.saveMengenEinheit(u, kg);
		assertEquals("Kilo", service.getMengeneinheitById(u, kg.getId()).getBezeichnung());
		// 2 means STK plus KG, so the previous save changed the existing row and added none.
		assertEquals(2, service.getMengenEinheitCount(u, bk));
		// ein Buchungskreis ohne eigene Einheit liest die des Mandanten ("0000")
		assertEquals(kg.getId(), service.getMengeneinheit(u, buckr("001", "0001"), "KG").getId());

		service.deleteMengenEinheit(u, kg);
		assertNull(service.getMengeneinheit(u, bk, "KG"));
		// The count returns to the baseline of 1, which the other test's shared database relies
		// on.
		assertEquals(1, service.getMengenEinheitCount(u, bk));
	}

	/**
	 * Each call builds a new Connection without an id, so saving it is always an insert; calling
	 * it twice with the same name is how the duplicate case is produced.
	 */
	static Connection con(String name) {
		Connection c = new Connection();
		c.setMandant("001");
		c.setBuckr("0000");
		c.setName(name);
		c.setBezeichnung("Finanzbuchhaltung");
		c.setApplid("dava");
		return c;
	}

	@Test
	void connectionInsertUpdateCountDelete() throws Exception {
		ConnectionService cs = ctx.getBean(ConnectionService.class);
		User u = user("ADMIN");
		Buchungskreis bk = buckr("001", "0000");
		Connection c = cs.saveConnection(u, con("FIBU"));
		assertNotNull(c.getId());
		// con never sets a type, so "Client" here is the value the save fills in.
		assertEquals("Client", c.getType());
		assertThrows(ServiceValidationException.class, () -> cs.saveConnection(u, con("FIBU"))); // isDuplicateKey

		c.setBezeichnung("FiBu");
		cs.saveConnection(u, c);
		assertEquals("FiBu", cs.getConnection(u, bk, "FIBU").getBezeichnung());
		assertEquals(1, cs.getConnectionCount(u, bk));

		// Makes mandant 001's Buchungskreise refer to FIBU, so the connection is in use and the
		// delete below must fail with a ServiceException.
		ctx.getBean(KaiSQLBean.class).get().executeUpdate("update buchungskreise set conname='FIBU' where mandant='001'");
		assertThrows(ServiceException.class, () -> cs.deleteConnection(u, con("FIBU")));
		// Clears conname in every row so that the delete can succeed and later tests see the
		// database as it was before.
		ctx.getBean(KaiSQLBean.class).get().executeUpdate("update buchungskreise set conname=null");
		assertTrue(cs.deleteConnection(u, c));
		assertEquals(0, cs.getConnectionCount(u, bk));
	}
}
