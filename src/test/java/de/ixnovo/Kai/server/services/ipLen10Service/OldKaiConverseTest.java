package de.ixnovo.Kai.server.services.ipLen10Service;

import static de.ixnovo.Kai.testsupport.KaiTestContext.buckr;
import static de.ixnovo.Kai.testsupport.KaiTestContext.user;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.exception.IpLen10Exception;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.standortService.StandortService;
import de.ixnovo.Kai.server.services.standortService.StandortServiceImpl;
import de.ixnovo.Kai.server.services.typService.TypService;
import de.ixnovo.Kai.server.services.typService.TypServiceImpl;
import de.ixnovo.Kai.testsupport.KaiTestContext;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Old-Kai: die Services schicken ihre PUT-Anfragen über IpLen10Service.converse an
 * de.ixnovo.Kai.Application, die sie auf Derby ausführt; gelesen wird zurück über SQLHelper.
 */
class OldKaiConverseTest {

	@TempDir
	static Path dir;
	static AnnotationConfigApplicationContext ctx;
	static final User U = user("ADMIN");
	static final Buchungskreis BK = buckr("001", "0000");

	@BeforeAll
	static void start() {
		ctx = KaiTestContext.start(dir, StandortServiceImpl.class, TypServiceImpl.class);
	}

	@AfterAll
	static void stop() throws Exception {
		KaiTestContext.stop(ctx);
	}

	static <T extends MaBu> T mabu(T pojo) {
		pojo.setMandant("001");
		pojo.setBuckr("0000");
		return pojo;
	}

	static void assertRc(int rc, Executable call) {
		IpLen10Exception e = assertThrows(IpLen10Exception.class, call);
		assertEquals(rc, e.getMessages().get("RC"), e.getMessage());
	}

	static Standort1 geb(String s1) {
		Standort1 s = mabu(new Standort1());
		s.setStandort1(s1);
		s.setBezeichnung("Gebäude " + s1);
		return s;
	}

	static Standort2 eta(String s1, String s2) {
		Standort2 s = mabu(new Standort2());
		s.setStandort1(s1);
		s.setStandort2(s2);
		return s;
	}

	static Standort3 rau(String s1, String s2, String s3) {
		Standort3 s = mabu(new Standort3());
		s.setStandort1(s1);
		s.setStandort2(s2);
		s.setStandort3(s3);
		s.setBezeichnung("Raum " + s3);
		return s;
	}

	@Test
	void standorteGebEtaRauPut() throws Exception {
		StandortService s = ctx.getBean(StandortService.class);
		Standort1 g = s.saveStandort1(U, geb("A"));
		assertNotNull(g.getId());
		g.setBezeichnung("Hauptgebäude");
		s.saveStandort1(U, g);
		assertEquals("Hauptgebäude", s.getStandort1(U, BK, "A").getBezeichnung());
		assertNotNull(s.saveStandort2(U, eta("A", "1")).getId());
		Standort3 r = s.saveStandort3(U, rau("A", "1", "101"));
		assertEquals("Raum 101", s.getStandort3ById(U, r.getId()).getBezeichnung());
	}

	@Test
	void standortErrorsReachTheService() throws Exception {
		StandortService s = ctx.getBean(StandortService.class);
		Standort1 g = s.saveStandort1(U, geb("B"));
		s.saveStandort2(U, eta("B", "1"));
		s.saveStandort3(U, rau("B", "1", "1"));
		assertRc(97, () -> s.saveStandort1(U, geb("B")));
		assertRc(96, () -> s.saveStandort2(U, eta("X", "1")));
		assertRc(96, () -> s.saveStandort3(U, rau("B", "2", "1")));
		assertRc(98, () -> s.deleteStandort1(U, g, false));
		assertNotNull(s.getStandort3(U, BK, "B", "1", "1")); // nichts gelöscht
		s.deleteStandort1(U, g, true);
		assertNull(s.getStandort1(U, BK, "B"));
		assertNull(s.getStandort3(U, BK, "B", "1", "1"));
		assertRc(96, () -> s.deleteStandort1(U, g, false));
	}

	@Test
	void typenHtyUtyPut() throws Exception {
		TypService t = ctx.getBean(TypService.class);
		HauptTyp ht = mabu(new HauptTyp());
		ht.setHaupttyp("100");
		ht.setBezeichnung("Möbel");
		ht = t.saveHaupttyp(U, ht);
		UnterTyp ut = mabu(new UnterTyp());
		ut.setHaupttyp("100");
		ut.setUntertyp("010");
		ut.setBezeichnung("Tische");
		t.saveUntertyp(U, ut);
		assertEquals("Tische", t.getUntertyp(U, BK, "100", "010").getBezeichnung());
		assertEquals(1, t.getUnterTypCount(U, BK, ht));
		assertRc(98, () -> t.deleteHaupttyp(U, t.getHaupttyp(U, BK, "100"), false));
		t.deleteHaupttyp(U, ht, true);
		assertNull(t.getUntertyp(U, BK, "100", "010"));
	}
}
