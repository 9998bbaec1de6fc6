/*
 * Computes free-field formulas with FormelParserNG.updateFormelFelder against a Spring context
 * with the table, type, company, inventory and journal services and an SSE publisher. start
 * inserts two FARBE table entries, the main type HT1 and inventory item 100001, then loads company
 * unit 001/0000. ff builds a definition and its Freifeld into a sorted map, and compute runs the
 * parser for a new item 100002 of type HT1 and returns the error list. One test checks arithmetic,
 * references, lookups and value lists; the other checks collected errors, that stopOnFirstError
 * turns an error into an exception and that a syntax error throws even without it.
 */
package de.ixnovo.Kai.freeItems;

import static de.ixnovo.Kai.testsupport.KaiTestContext.user;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventarService.InventarServiceImpl;
import de.ixnovo.Kai.server.services.journalService.JournalServiceImpl;
import de.ixnovo.Kai.server.services.mandantenService.MandantenServiceImpl;
import de.ixnovo.Kai.server.services.tabellenService.TabellenServiceImpl;
import de.ixnovo.Kai.server.services.typService.TypServiceImpl;
import de.ixnovo.Kai.testsupport.KaiTestContext;
import de.ixnovo.halloServer.AbstractSql;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Freifeld-Formeln wie im Server (FormelParserNG.updateFormelFelder mit den Formelfunktionen der
 * Services): Rechnen, Bezüge auf andere Freifelder und Inventardaten, Lookups auf die Derby-Daten
 * (Tabellen, Typen, Inventare) und die Fehlerfälle.
 */
class FormelTest {

	@TempDir
	static Path dir;
	static AnnotationConfigApplicationContext ctx;
	static ServiceProvider sp;
	/**
	 * Shared by all calls to the services and the parser.
	 */
	static final User U = user("ADMIN");
	static Buchungskreis bk;

	@BeforeAll
	static void start() throws Exception {
		ctx = KaiTestContext.start(dir, TabellenServiceImpl.class, TypServiceImpl.class, MandantenServiceImpl.class, InventarServiceImpl.class,
			JournalServiceImpl.class, KaiSSEPublisher.class);
		sp = ctx.getBean(ServiceProvider.class);
		AbstractSql sql = ctx.getBean(KaiSQLBean.class).get();
		for (String[] t : new String[][] {{"R", "Rot"}, {"G", "Grün"}})
			sql.executeUpdate("insert into tabellen (mandant, haushalt, key1, key2, key3, key4, key5, key6, daten) values (?,?,?,?,?,?,?,?,?)", "001",
				"0000", "FARBE", t[0], " ", " ", " ", " ", t[1]);
		sql.executeUpdate("insert into haupttypen (mandant, haushalt, haupttyp, bezeichnung) values (?,?,?,?)", "001", "0000", "HT1", "Maschinen");
		sql.executeUpdate("insert into inventar (mandant, haushalt, nummer, haupttyp, bezeichnung) values (?,?,?,?,?)", "001", "0000", "100001",
			"HT1", "Bohrmaschine");
		// Loaded once after the test data so compute can pass the company unit.
		bk = sp.getMandantenService().getBuchungskreis(U, "001", "0000");
	}

	@AfterAll
	static void stop() throws Exception {
		KaiTestContext.stop(ctx);
	}

	/**
	 * Number fields get scale 2, all others 0; the field is put into map under its name and
	 * returned so a test can set or read its value.
	 */
	static Freifeld ff(Map<String, Freifeld> map, String name, String datatyp, int len, String kategorie, String formel) {
		FreifeldDef d = new FreifeldDef();
		d.setMandant("001");
		d.setBuckr("0000");
		d.setHaupttyp("   ");
		d.setUntertyp("   ");
		d.setName(name);
		d.setBezeichnung(name);
		d.setDatatyp(datatyp);
		d.setLen(len);
		d.setScale(datatyp.equals("Zahlen") ? 2 : 0);
		d.setWithsign(true);
		d.setWiththousandseparator(false);
		d.setWithleadingzeroes(false);
		d.setBlankwhenzeroes(false);
		d.setLaptopsyncfeld(false);
		d.setKategorie(kategorie);
		d.setFormel(formel);
		d.setWerte("");
		Freifeld f = new Freifeld(d, null);
		map.put(name, f);
		return f;
	}

	static List<String> compute(Map<String, Freifeld> map, boolean stopOnFirstError) throws ServiceException {
		Inventar inv = new Inventar();
		inv.setMandant("001");
		inv.setBuckr("0000");
		inv.setNummer("100002");
		inv.setHaupttyp("HT1");
		return FormelParserNG.updateFormelFelder(sp, U, bk, inv, map, false, stopOnFirstError);
	}

	@Test
	void formulasComputeWithReferencesAndLookups() throws Exception {
		Map<String, Freifeld> m = new TreeMap<>();
		ff(m, "PREIS", "Zahlen", 10, "Manuell", "").setStringValue("12,50");
		// 12,50 * 2 + 1 = 26,00 with scale 2.
		Freifeld doppelt = ff(m, "DOPPELT", "Zahlen", 10, "Formel", "#PREIS * 2 + 1");
		Freifeld farbe = ff(m, "FARBE", "Text", 20, "Formel", "lookup(\"FARBE\", \"R\")");
		// FARBE resolves to "Rot", three characters long, so the result is "kurz".
		Freifeld kurz = ff(m, "KURZ", "Text", 10, "Formel", "laenge(#FARBE) = 3 ? \"kurz\" : \"lang\"");
		Freifeld typ = ff(m, "TYPBEZ", "Text", 50, "Formel", "bez(\"typ\") & \" / \" & @INVNUM");
		// Werte2 fields get a value list: R and G from the table plus a blank entry, three in all.
		Freifeld auswahl = ff(m, "AUSWAHL", "Text", 20, "Werte2", "tab(\"FARBE\")");
		// Lists items of type HT1, which includes the stored 100001.
		Freifeld inventare = ff(m, "INVENT", "Text", 20, "Werte2", "invgut(\"0000\", @TYP)");

		assertEquals(List.of(), compute(m, false));

		assertEquals("26,00", doppelt.getStringValue());
		assertEquals("Rot", farbe.getStringValue());
		assertEquals("kurz", kurz.getStringValue());
		assertEquals("Maschinen / 100002", typ.getStringValue());
		Map<?, ?> farben = (Map<?, ?>) auswahl.getWerte();
		assertEquals("Rot", farben.get("R"));
		assertEquals("Grün", farben.get("G"));
		assertTrue(farben.containsKey(" ")); // leere Auswahl
		assertEquals(3, farben.size());
		assertTrue(((Map<?, ?>) inventare.getWerte()).containsValue("Bohrmaschine"));
	}

	@Test
	void formulaErrors() throws Exception {
		Map<String, Freifeld> m = new TreeMap<>();
		ff(m, "ZAHL", "Zahlen", 10, "Formel", "\"abc\"");
		ff(m, "BEZ", "Text", 20, "Formel", "bez(\"xyz\")");
		ff(m, "KREIS1", "Text", 20, "Formel", "#KREIS2 & \"x\"");
		ff(m, "KREIS2", "Text", 20, "Formel", "#KREIS1");
		ff(m, "LEER", "Text", 20, "Formel", "lookup(\"FARBE\", \"B\")");

		// The TreeMap runs BEZ, KREIS1, KREIS2, LEER, ZAHL; LEER yields no error, so four remain
		// and index 3 is ZAHL.
		List<String> errors = compute(m, false);
		assertEquals(4, errors.size(), errors.toString());
		assertTrue(errors.get(0).startsWith("BEZ: ") && errors.get(0).contains("xyz unbekannt"), errors.toString());
		assertTrue(errors.get(1).startsWith("KREIS1: ") && errors.get(1).contains("Zirkelbezug"), errors.toString());
		assertTrue(errors.get(3).contains("Zahl-Feld kann keine Text-Werte verarbeiten"), errors.toString());
		assertEquals("", m.get("LEER").getStringValue()); // kein Tabelleneintrag

		// With stopOnFirstError the first of these errors becomes an exception.
		assertThrows(ServiceException.class, () -> compute(m, true));
		// The incomplete expression throws even when errors are otherwise collected.
		ff(m, "SYNTAX", "Zahlen", 10, "Formel", "#ZAHL *");
		assertThrows(ServiceException.class, () -> compute(m, false));
	}
}
