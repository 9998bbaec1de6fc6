/*
 * Starts one Spring context with the listed service implementations on a temporary database, then
 * checks that save, read and delete calls succeed or are refused as the back end decides. The
 * context and its data are shared by all tests in the class, so each test works on its own keys
 * (locations A, B, C and I, main type 100 and so on) and does not depend on run order. Refusals
 * arrive as IpLen10Exception with a code under RC, checked through assertRc, while some other
 * failures arrive as ServiceException.
 */
package de.ixnovo.Kai.server.services.ipLen10Service;

import static de.ixnovo.Kai.testsupport.KaiTestContext.buckr;
import static de.ixnovo.Kai.testsupport.KaiTestContext.user;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.exception.IpLen10Exception;
import de.ixnovo.Kai.pojo.AbiBereich;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.AbiStatistik;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.anlagenService.AnlagenServiceImpl;
import de.ixnovo.Kai.server.services.etikettenService.EtikettenService;
import de.ixnovo.Kai.server.services.etikettenService.EtikettenServiceImpl;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefService;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefServiceImpl;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.server.services.inventarService.InventarServiceImpl;
import de.ixnovo.Kai.server.services.inventurService.InventurService;
import de.ixnovo.Kai.server.services.inventurService.InventurServiceImpl;
import de.ixnovo.Kai.server.services.journalService.JournalServiceImpl;
import de.ixnovo.Kai.server.services.mandantenService.MandantenServiceImpl;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitService;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitServiceImpl;
import de.ixnovo.Kai.server.services.rubrikService.RubrikServiceImpl;
import de.ixnovo.Kai.server.services.standortService.StandortService;
import de.ixnovo.Kai.server.services.standortService.StandortServiceImpl;
import de.ixnovo.Kai.server.services.tabellenService.TabellenService;
import de.ixnovo.Kai.server.services.tabellenService.TabellenServiceImpl;
import de.ixnovo.Kai.server.services.typService.TypService;
import de.ixnovo.Kai.server.services.typService.TypServiceImpl;
import de.ixnovo.Kai.testsupport.KaiTestContext;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;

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

	/**
	 * JUnit supplies one directory per class to this static field, and it is passed to
	 * KaiTestContext.start.
	 */
	@TempDir
	static Path dir;
	static AnnotationConfigApplicationContext ctx;
	/**
	 * BK matches the mandant 001 and Buchungskreis 0000 that mabu writes, so lookups with BK find
	 * the saved objects.
	 */
	static final User U = user("ADMIN");
	static final Buchungskreis BK = buckr("001", "0000");

	@BeforeAll
	static void start() {
		// Only the listed implementations are registered; ctx.getBean resolves the service
		// interfaces against them.
		ctx = KaiTestContext.start(dir, StandortServiceImpl.class, TypServiceImpl.class, OrgEinheitServiceImpl.class,
				InventarServiceImpl.class, MandantenServiceImpl.class, AnlagenServiceImpl.class, EtikettenServiceImpl.class,
				InventurServiceImpl.class, JournalServiceImpl.class, KaiSSEPublisher.class, FreifeldDefServiceImpl.class, RubrikServiceImpl.class,
				TabellenServiceImpl.class);
	}

	@AfterAll
	static void stop() throws Exception {
		KaiTestContext.stop(ctx);
	}

	/**
	 * Stamps any MaBu object with mandant 001 and Buchungskreis 0000 and returns it, so it can be
	 * used inline.
	 */
	static <T extends MaBu> T mabu(T pojo) {
		pojo.setMandant("001");
		pojo.setBuckr("0000");
		return pojo;
	}

	/**
	 * Fails unless the call throws IpLen10Exception whose RC entry equals rc; the exception
	 * message becomes the failure text.
	 */
	static void assertRc(int rc, Executable call) {
		IpLen10Exception e = assertThrows(IpLen10Exception.class, call);
		assertEquals(rc, e.getMessages().get("RC"), e.getMessage());
	}

	/**
	 * The description is derived from the key: geb("A") gets "Gebäude A".
	 */
	static Standort1 geb(String s1) {
		Standort1 s = mabu(new Standort1());
		s.setStandort1(s1);
		s.setBezeichnung("Gebäude " + s1);
		return s;
	}

	/**
	 * A Standort2 gets only its two keys and no description here.
	 */
	static Standort2 eta(String s1, String s2) {
		Standort2 s = mabu(new Standort2());
		s.setStandort1(s1);
		s.setStandort2(s2);
		return s;
	}

	/**
	 * For s3 = 101 the description becomes "Raum 101".
	 */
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
		// The first save assigns an id; saving again with that id changes the description rather
		// than raising 97 the way a second new B does below.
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
		// Builds B, B/1 and B/1/1, so B has children when the deletes are tried.
		Standort1 g = s.saveStandort1(U, geb("B"));
		s.saveStandort2(U, eta("B", "1"));
		s.saveStandort3(U, rau("B", "1", "1"));
		// The codes expected: 97 for a second new B, 96 where the parent does not exist (X, or
		// floor 2 under B), and 98 for deleting B without the flag while children remain.
		assertRc(97, () -> s.saveStandort1(U, geb("B")));
		assertRc(96, () -> s.saveStandort2(U, eta("X", "1")));
		assertRc(96, () -> s.saveStandort3(U, rau("B", "2", "1")));
		assertRc(98, () -> s.deleteStandort1(U, g, false));
		assertNotNull(s.getStandort3(U, BK, "B", "1", "1")); // nichts gelöscht
		// With true the whole subtree goes, so both B and B/1/1 are gone afterwards.
		s.deleteStandort1(U, g, true);
		assertNull(s.getStandort1(U, BK, "B"));
		assertNull(s.getStandort3(U, BK, "B", "1", "1"));
		// Deleting the already removed B gives 96.
		assertRc(96, () -> s.deleteStandort1(U, g, false));
	}

	/** Scheitert der Start des Old-Kai (Datenbank-Klasse unbekannt), startet ihn die nächste Anfrage neu */
	@Test
	void failedInitIsNotKept() throws Exception {
		StandortService s = ctx.getBean(StandortService.class);
		// After reset() the next request starts the back end again, here with the unknown database
		// class Nix.
		ctx.getBean(IpLen10Service.class).reset();
		B2Parameter.getInstance().setProperty("Kai_dbClass", "Nix");
		try {
			assertThrows(ServiceException.class, () -> s.saveStandort1(U, geb("C")));
		} finally {
			// Restored in finally because the parameter is global and every later test in the
			// shared context needs Derby.
			B2Parameter.getInstance().setProperty("Kai_dbClass", "Derby");
		}
		assertNotNull(s.saveStandort1(U, geb("C")).getId());
	}

	@Test
	void typenHtyUtyPut() throws Exception {
		TypService t = ctx.getBean(TypService.class);
		HauptTyp ht = mabu(new HauptTyp());
		ht.setHaupttyp("100");
		ht.setBezeichnung("Möbel");
		// ht is replaced by the saved object, which the cascade delete below uses.
		ht = t.saveHaupttyp(U, ht);
		UnterTyp ut = mabu(new UnterTyp());
		ut.setHaupttyp("100");
		ut.setUntertyp("010");
		ut.setBezeichnung("Tische");
		t.saveUntertyp(U, ut);
		assertEquals("Tische", t.getUntertyp(U, BK, "100", "010").getBezeichnung());
		assertEquals(1, t.getUnterTypCount(U, BK, ht));
		// 98 while Untertyp 010 exists; the true flag then removes it together with its main type.
		assertRc(98, () -> t.deleteHaupttyp(U, t.getHaupttyp(U, BK, "100"), false));
		t.deleteHaupttyp(U, ht, true);
		assertNull(t.getUntertyp(U, BK, "100", "010"));
	}

	@Test
	void orgEinheitenOrgBerPut() throws Exception {
		OrgEinheitService o = ctx.getBean(OrgEinheitService.class);
		OrgEinheit oe = mabu(new OrgEinheit());
		oe.setOrgeinheit("EDV");
		oe.setBezeichnung("Datenverarbeitung");
		OrgEinheit gespeichert = o.saveOrgeinheit(U, oe);
		Bereich be = mabu(new Bereich());
		be.setOrgeinheit("EDV");
		be.setBereich("NETZ");
		be.setBezeichnung("Netzwerk");
		o.saveBereich(U, be);
		assertEquals("Netzwerk", o.getBereich(U, BK, "EDV", "NETZ").getBezeichnung());
		// Pointing the saved Bereich at the unknown org unit XXX gives 96.
		be.setOrgeinheit("XXX");
		assertRc(96, () -> o.saveBereich(U, be));
		// 98 because Bereich NETZ still belongs to EDV.
		assertRc(98, () -> o.deleteOrgeinheit(U, gespeichert, false));
	}

	@Test
	void inventarInvPutAndStammdatenInUse() throws Exception {
		StandortService s = ctx.getBean(StandortService.class);
		// Inventory 4711 will stand on this location I, which keeps it in use.
		Standort1 g = s.saveStandort1(U, geb("I"));
		InventarService is = ctx.getBean(InventarService.class);
		Inventar inv = mabu(new Inventar());
		inv.setNummer("4711");
		inv.setBez("Schreibtisch");
		inv.setStandort1("I");
		// Sent as 2.50 but compared with compareTo, because the value read back may have another
		// scale, such as 2.5.
		inv.setMenge(new BigDecimal("2.50"));
		inv.setEinheit("STK");
		inv.setDatumzugang(Timestamp.valueOf("2020-03-01 00:00:00"));
		assertNotNull(is.saveInventar(U, inv, null, null, false).getId());
		Inventar back = is.getInventar(U, "001", "0000", "4711");
		assertEquals("Schreibtisch", back.getBez());
		assertEquals(0, new BigDecimal("2.5").compareTo(back.getMenge()));
		assertEquals(Timestamp.valueOf("2020-03-01 00:00:00"), back.getDatumzugang());

		assertEquals("Schreibtisch", is.reorgInventar2(U, back).getBez()); // INVGET IRFR
		// Even with the cascade flag, the location is refused with 98 while inventory 4711 refers
		// to it.
		assertRc(98, () -> s.deleteStandort1(U, g, true));

		// inv is reused with a new number and an unknown location, so nothing may be stored under
		// 4712.
		inv.setNummer("4712");
		inv.setStandort1("NIX");
		// This refusal arrives as ServiceException rather than IpLen10Exception, and its message
		// names the unknown key.
		ServiceException e = assertThrows(ServiceException.class, () -> is.saveInventar(U, inv, null, null, false));
		assertTrue(e.getMessage().contains("NIX"), e.getMessage());
		assertNull(is.getInventar(U, "001", "0000", "4712"));

		// The inventory is removed first, since the location cannot be deleted while it is in use.
		is.deleteInventar(U, back);
		assertNull(is.getInventar(U, "001", "0000", "4711"));
		s.deleteStandort1(U, g, true);
	}

	@Test
	void etikettenEttEtlPut() throws Exception {
		EtikettenService es = ctx.getBean(EtikettenService.class);
		EtikettenTyp typ = mabu(new EtikettenTyp());
		typ.setEtityp("A4");
		typ.setBezeichnung("A4 3x8");
		typ.setAnzahlspalten(3);
		typ.setAnzahlzeilen(8);
		EtikettenTyp gespeichert = es.saveEtikettenTyp(U, typ);
		EtikettenLayout lay = mabu(new EtikettenLayout());
		lay.setEtityp("A4");
		lay.setEtilay("INV");
		lay.setBezeichnung("Inventar");
		lay.setInvetikett(true);
		// The position is saved together with the layout through the list argument and has no keys
		// set of its own.
		EtikettenPosition pos = mabu(new EtikettenPosition());
		pos.setXpos(10);
		pos.setYpos(20);
		pos.setFormel("@BARCODE");
		lay = es.saveEtikettenLayout(U, lay, List.of(pos));
		assertEquals(3, es.getEtikettenTyp(U, BK, "A4").getAnzahlspalten());
		assertTrue(es.getEtikettenLayout(U, BK, "A4", "INV").getInvetikett());
		assertEquals("@BARCODE", es.getEtikettenPositionen(U, lay).get(0).getFormel());
		// 98 because layout INV still uses type A4.
		assertRc(98, () -> es.deleteEtikettenTyp(U, gespeichert, false));
	}

	@Test
	void inventurAbbPutAndStatQry() throws Exception {
		InventurService iv = ctx.getBean(InventurService.class);
		AbiStamm abi = mabu(new AbiStamm());
		// The given number 2024 comes back extended by the service to 2024-00001.
		abi.setAbinummer("2024");
		abi.setBezeichnung("Jahresinventur");
		abi.setInventurleiter("ADMIN");
		abi = iv.saveInventur(U, abi);
		assertEquals("2024-00001", abi.getAbinummer());
		// Two areas, for locations A and B, which must receive distinct area numbers.
		for (String s1 : new String[] { "A", "B" }) {
			AbiBereich b = mabu(new AbiBereich());
			b.setAbinummer(abi.getAbinummer());
			b.setStandort1(s1);
			iv.saveBereich(U, b);
		}
		List<AbiBereich> bereiche = iv.getBereiche(U, abi);
		assertEquals(2, bereiche.size());
		assertNotEquals(bereiche.get(0).getBernummer(), bereiche.get(1).getBernummer());
		List<AbiStatistik> stat = iv.getInventurStatistik(U, abi);
		// Only the last statistics row is checked, and its gangnr must be 999.
		assertEquals("999", stat.get(stat.size() - 1).getGangnr());
	}

	@Test
	void tabellenTabPut() throws Exception {
		TabellenService ts = ctx.getBean(TabellenService.class);
		Tabelle kst = mabu(new Tabelle());
		kst.setKey1("KOSTENSTELLE");
		kst.setDaten("Kostenstellen");
		kst = ts.saveTabelle(U, kst);
		Tabelle k100 = mabu(new Tabelle());
		k100.setKey1("KOSTENSTELLE");
		k100.setKey2("100");
		k100.setDaten("Verwaltung");
		k100 = ts.saveTabelle(U, k100);
		assertEquals("Verwaltung", ts.getTabelleById(U, k100.getId()).getDaten());
		// Deleting the key1-only row with true also removes the row with key2 100 under the same
		// key1.
		ts.deleteTabelle(U, kst, true);
		assertNull(ts.getTabelleById(U, k100.getId()));
	}

	@Test
	void freifeldDefFidPut() throws Exception {
		FreifeldDefService fs = ctx.getBean(FreifeldDefService.class);
		FreifeldDef fd = mabu(new FreifeldDef());
		fd.setName("FARBE");
		fd.setBezeichnung("Farbe");
		fd.setDatatyp("Text");
		fd.setLen(20);
		// fd is replaced by the saved object, so its id is available for the lookups.
		fd = fs.saveFreifeldDef(U, fd, true);
		assertEquals(20, fs.getFreifeldDefById(U, fd.getId()).getLen());
		fs.deleteFreifeldDef(U, fd, true, false);
		assertNull(fs.getFreifeldDefById(U, fd.getId()));
	}
}
