/*
 * Tests the licence service without the web server, in a small context that KaiTestContext starts
 * in a temporary directory. That context holds the licence, permission, user and mandanten
 * services and the SSE publisher. The context, the licence service, the SQL access and Mandant M
 * with code 001 are static, set up once before all tests and stopped after them. The tests check
 * that no Mandant counts as licensed, that an update with "{}" is rejected and nothing is stored,
 * that a stored "{}" is refused, and what the two list modes return.
 */
package de.ixnovo.Kai.server.services.lizenzService;

import static de.ixnovo.Kai.testsupport.KaiTestContext.user;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsServiceImpl;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.mandantenService.MandantenServiceImpl;
import de.ixnovo.Kai.server.services.userService.UserServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.Kai.testsupport.KaiTestContext;
import de.ixnovo.halloServer.AbstractSql;

import java.nio.file.Path;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Die Lizenzprüfung bleibt in Kraft: Methods.convertLicenseToJSON entschlüsselt keine Lizenz, also
 * ist kein Mandant lizenziert, eine gespeicherte Lizenz wird abgelehnt und keine angenommen.
 */
class LizenzRefusalTest {

	/**
	 * Static, so all tests of the class share one directory and one database.
	 */
	@TempDir
	static Path dir;
	static AnnotationConfigApplicationContext ctx;
	static LizenzService lizenz;
	static AbstractSql sql;
	/**
	 * Only the Mandant code is set, in start; every other field keeps its default.
	 */
	static final Mandant M = new Mandant();

	@BeforeAll
	static void start() throws Exception {
		ctx = KaiTestContext.start(dir, LizenzServiceImpl.class, BerechtigungsServiceImpl.class, UserServiceImpl.class,
				MandantenServiceImpl.class, KaiSSEPublisher.class);
		lizenz = ctx.getBean(LizenzService.class);
		sql = ctx.getBean(KaiSQLBean.class).get();
		M.setMandant("001");
	}

	@AfterAll
	static void stop() throws Exception {
		KaiTestContext.stop(ctx);
	}

	/**
	 * Reads the licence column of the first btfsystem row and closes the result set in finally.
	 */
	static String gespeicherteLizenz() throws Exception {
		ResultSet rs = sql.executeQuery("select lizenz from btfsystem");
		try {
			rs.next();
			return rs.getString(1);
		} finally {
			sql.close(rs);
		}
	}

	@Test
	void withoutLicenceNothingIsLicensed() throws Exception {
		assertFalse(lizenz.isMandantLizensiert(M));
		// checkInventarAnzahl throws for a Mandant without a licence.
		assertThrows(LizenzException.class, () -> lizenz.checkInventarAnzahl(M));
	}

	@Test
	void noLicenceIsAccepted() throws Exception {
		LizenzException e = assertThrows(LizenzException.class, () -> lizenz.updateLizenz(user("ADMIN"), "{}"));
		assertEquals("Lizenzdaten ungültig.", e.getMessage());
		// After the rejection the stored licence is still blank, so a refused update writes
		// nothing.
		assertEquals("", gespeicherteLizenz().trim());
	}

	@Test
	void storedLicenceIsRefused() throws Exception {
		// The value "{}" is written straight into the table; finally clears it because the other
		// tests share this database.
		sql.executeUpdate("update btfsystem set lizenz=?", "{}");
		try {
			LizenzException e = assertThrows(LizenzException.class, () -> lizenz.isMandantLizensiert(M));
			// The cause shows that the stored text itself was refused, not a missing licence.
			assertInstanceOf(IllegalArgumentException.class, e.getCause());
			assertThrows(LizenzException.class, () -> lizenz.checkInventarAnzahl(M));
		} finally {
			sql.executeUpdate("update btfsystem set lizenz=?", "");
		}
	}

	@Test
	void unlicensedMandantIsListedForAdministrationOnly() throws Exception {
		MandantenService ms = ctx.getBean(MandantenService.class);
		// Without a licence, mode ALL lists no Mandant, while mode ADMIN still returns 001 so it
		// can be administered.
		assertTrue(ms.getAllMandanten(user("ADMIN"), ManBuckrMode.ALL).isEmpty());
		assertEquals("001", ms.getAllMandanten(user("ADMIN"), ManBuckrMode.ADMIN).get(0).getMandant());
	}
}
