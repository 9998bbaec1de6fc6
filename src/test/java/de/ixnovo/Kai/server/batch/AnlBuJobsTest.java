/*
 * Runs the asset-ledger batch jobs and prints of Mandant Z43 against the application id sap3 and
 * checks their exit codes, messages and result files. The BeforeAll method builds the fixture
 * once, which the per-class lifecycle allows as an instance method. The fixture is the Mandant,
 * Buchungskreis 0001 naming the connection and the tableaus, the connection itself, and the
 * tableaus DIALOG and EXPORT built through tableau and formel. The fields admin, bk and dialogId
 * carry that fixture into every test. Tests share one database, so each uses its own inventory
 * numbers (600001 to 600009) or description prefix.
 */
package de.ixnovo.Kai.server.batch;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.shared.enumeration.ApplMode;
import de.ixnovo.Kai.shared.enumeration.ImportItemType;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.spring.PojoHelper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Die AnlBu-Jobs und die Anlagen-Drucke im Mandanten Z43 über die Anbindung sap3 (ihr SAP ist
 * die Nachbildung in stubs/). Buchungskreis 0001 mit Verbindung "SAP", Dialog-Tableau DIALOG (auch
 * Import-Tableau) und Export-Tableau EXPORT, deren Felder Formeln auf das Inventar haben; die
 * Anlagen tragen den SAP-Buchungskreis 4300.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AnlBuJobsTest extends BatchTestSupport {

	/**
	 * Used for raw SQL updates that put inventory columns into states the tests need, such as
	 * another application id or a coupling number.
	 */
	@Autowired
	KaiSQLBean sqlBean;

	User admin;
	Buchungskreis bk;
	/**
	 * Id of the DIALOG tableau, passed as a job parameter to the tableau export, import and print
	 * jobs.
	 */
	Long dialogId;

	@BeforeAll
	void anbindung() throws Exception {
		admin = admin();
		Mandant m = new Mandant();
		m.setMandant("Z43");
		m.setBezeichnung("AnlBu-Tests");
		sp.getMandantenService().saveMandant(admin, m);
		Buchungskreis b = new Buchungskreis();
		b.setMandant("Z43");
		b.setBuckr("0001");
		b.setBezeichnung("Buchungskreis 0001");
		b.setInvnumformatclass("de.ixnovo.Kai.formatter.GenericPattern10");
		b.setConname("SAP");
		b.setDialogtab("DIALOG");
		b.setImporttab("DIALOG");
		b.setExporttab("EXPORT");
		bk = sp.getMandantenService().saveBuchungskreis(admin, b);
		Connection con = new Connection();
		con.setMandant("Z43");
		con.setBuckr("0001");
		con.setName("SAP");
		con.setBezeichnung("SAP");
		con.setApplid("sap3");
		con.setType("Client");
		sp.getConnectionService().saveConnection(admin, con);
		dialogId = tableau("DIALOG", ApplMode.Dialog, Map.of("A01", "\"4300\"", "A04", "@BEZ", "A06", "@INVNUM", "I0001", "\"J\"", "I0010", "#A02", "I0020", "#A04")).getId();
		tableau("EXPORT", ApplMode.Export, Map.of("A0001", "\"J\"", "A01", "\"4300\"", "A04", "@BEZ", "A06", "@INVNUM"));
	}

	/** Ein Tableau mit den Formelfeldern formeln (im Modus E; A04 ändert der Abgleich automatisch) */
	AnlTab tableau(String name, ApplMode mode, Map<String, String> formeln) throws Exception {
		// Saved first so that the returned tableau, with its id, can be used to look up its field
		// definitions and can be returned to the caller.
		AnlTab at = new AnlTab();
		at.setMandant("Z43");
		at.setBuckr("0001");
		at.setTabname(name);
		at.setBezeichnung(name);
		at.setApplid("sap3");
		at.setApplmode(mode);
		at = sp.getAnlagenTableauService().saveAnlTab(admin, at);
		// Only field definitions that already exist for the tableau get a formula here; an A key
		// missing from this list is not applied.
		for (AnlTabFeldDef f : sp.getAnlagenTableauService().getAnlTabFeldDefs(admin, bk, at, null, true))
			if (formeln.containsKey(f.getFieldname()))
				sp.getAnlagenTableauService().saveAnlTabFeldDef(admin, formel(f, formeln.get(f.getFieldname())));
		for (var e : formeln.entrySet())
			if (e.getKey().startsWith("I")) {
				AnlTabFeldDef f = new AnlTabFeldDef();
				f.setMandant("Z43");
				f.setBuckr("0001");
				f.setTabname(name);
				f.setFieldname(e.getKey());
				f.setBezeichnung(e.getKey());
				f.setDatatyp("Text");
				f.setLen(30);
				sp.getAnlagenTableauService().saveAnlTabFeldDef(admin, formel(f, e.getValue()));
			}
		return at;
	}

	/**
	 * Changes the given definition in place and returns it. Only A04 gets update mode A, which the
	 * abgleich test relies on to carry a new description into the asset.
	 */
	static AnlTabFeldDef formel(AnlTabFeldDef f, String formel) {
		f.setKategorie("Formel");
		f.setFormel(formel);
		f.setModus("E");
		if (f.getFieldname().equals("A04"))
			f.setUpdatemode("A");
		return f;
	}

	/**
	 * Reads the inventory back after saving because callers need the stored object; anlage, for
	 * example, uses its id.
	 */
	Inventar inventar(String nummer, String bez) throws Exception {
		Inventar inv = new Inventar();
		inv.setMandant("Z43");
		inv.setBuckr("0001");
		inv.setNummer(nummer);
		inv.setBez(bez);
		sp.getInventarService().saveInventar(admin, inv, null, null, false);
		return sp.getInventarService().getInventar(admin, "Z43", "0001", nummer);
	}

	/** Eine Anlage in SAP, mit dem Inventar verknüpft; liefert ihren Schlüssel (A01+A02+A03) */
	String anlage(Inventar inv, String bez) throws Exception {
		// The key is split by position: the first 4 characters are A01, the next 12 are A02 and
		// the rest is A03. Other tests look assets up with A01 "4300" and A03 "0000".
		String key = sp.getAnlagenService().createAnlage(admin, bk, Map.of("A01", "4300", "A04", bez));
		// The TreeMap keeps A01, A02 and A03 in key order; only the one given inventory id is
		// linked.
		sp.getInventarService().setAnlbuZuo(admin, sp.getMandantenService().getMandant(admin, "Z43"), false, "sap3",
				new TreeMap<>(Map.of("A01", key.substring(0, 4), "A02", key.substring(4, 16), "A03", key.substring(16))), List.of(inv.getId()), null, null);
		return key;
	}

	/**
	 * Returned as JSON because the job parameters carry the search criterion as text under the
	 * class-name key.
	 */
	String sk(String nummer) throws Exception {
		Suchkriterium sk = new Suchkriterium();
		sk.setMandant("Z43");
		sk.setBuckr("0001");
		sk.setInvnummer(nummer);
		return objectMapper.writeValueAsString(sk);
	}

	/**
	 * Parameters are name/value pairs passed on to parameter. The same path also serves jobs that
	 * are not prints, such as abgleichJob.
	 */
	BatchJob job(String name, Object... parameter) throws Exception {
		return warte(sp.getBatchService().createPrintJob2(admin, name, null, bk, parameter(parameter)));
	}

	String text(BatchJob bj) throws Exception {
		return new String(ergebnis(bj), StandardCharsets.UTF_8);
	}

	/**
	 * Counts assets whose A04 matches bez; used to show that an import created none.
	 */
	int anlagen(String bez) throws Exception {
		return sp.getAnlagenService().getAnlagenCount(admin, bk, Map.of("A04", bez));
	}

	@Test
	void anlTabExport() throws Exception {
		BatchJob exp = warte(sp.getBatchService().createExportJob(admin, "anlTabExportJob", null, bk, new Long[] { dialogId }));
		List<String> z = zeilen(ergebnis(exp), "Anlagen-Tableaus");
		// The exported row for A04 must name the application, the mode, the type Text and the
		// length 50.
		assertTrue(z.stream().anyMatch(s -> s.startsWith("sap3|Dialog|A04|Bezeichnung|Text|50")), z.toString());
	}

	/** Import- und Export-Tableau sind die unter ihrem Namen im Buchungskreis, nicht das Dialog-Tableau */
	@Test
	void importUndExportTableau() throws Exception {
		assertEquals("EXPORT", sp.getAnlagenTableauService().getExportTableau(admin, bk).getTabname().trim());
		// Changes a clone so that the shared bk keeps DIALOG as import tableau for the other
		// tests.
		Buchungskreis b = PojoHelper.createPojoClone(bk);
		b.setImporttab("EXPORT");
		assertEquals("EXPORT", sp.getAnlagenTableauService().getImportTableau(admin, b).getTabname().trim());
	}

	/** Tableau-Felder ändern: Formel von A05 aus der Datei, ein unbekanntes A-Feld in die Fehlermappe */
	@Test
	void anlTabImport() throws Exception {
		// Two rows: A05 exists in DIALOG and gets its formula, while A99 does not and must end up
		// as the one error.
		BatchJob imp = warte(sp.getBatchService().createImportJob(admin, "anlTabImportJob", null, bk, ImportItemType.NONE, ImportMode.INSUPD, importDatei(
				"Anlagen-Tableaus", new String[] { "applId|applMode|fieldname|modus|kategorie|formel", "sap3|Dialog|A05|E|Formel|\"KL1\"", "sap3|Dialog|A99|E|Formel|\"X\"" }), new Long[] { dialogId }));
		assertEquals("1 Fehler aufgetreten.", imp.getExitmessage());
		// Row 0 of the error sheet is the header, so row 1 is the rejected A99 line.
		assertTrue(zeilen(ergebnis(imp), "Anlagen-Tableaus").get(1).endsWith("Anlagentableau-Feld A99 nicht vorhanden."));
		AnlTab dialog = sp.getAnlagenTableauService().getAnlTab(admin, bk, "DIALOG");
		assertEquals("\"KL1\"", sp.getAnlagenTableauService().getAnlTabFeldDefs(admin, bk, dialog, null, true).stream()
				.filter(f -> f.getFieldname().equals("A05")).findFirst().orElseThrow().getFormel().trim());
	}

	/**
	 * Spiegel-DB-Export: je Anlage des Suchkriteriums ein Satz der Übernahmedatei (CSV) mit ihrer
	 * Koppelnummer; die Felder füllt die Anbindung nur, wo Dialog- und Export-Tableau gleich heißen
	 * (bei sap3 keines, siehe Bericht).
	 */
	@Test
	void spiegelDBExport() throws Exception {
		// Only this test uses the prefix ZSpiegel, so the compressed A04 filter below matches just
		// this asset.
		sp.getAnlagenService().createAnlage(admin, bk, Map.of("A01", "4300", "A04", "ZSpiegel Tisch"));
		BatchJob exp = warte(sp.getBatchService().createSpiegelDBExportJob(admin, null, bk, B2Utils.compress("{\"A04\":\"ZSpiegel\"}"), new String[] { "A02" }));
		assertEquals("text/csv", exp.getResulttype(), exp.getExitmessage());
		// One line means one CSV record for the one matching asset, with no header line.
		assertEquals(1, text(exp).lines().count(), text(exp));
	}

	@Test
	void inventarAnlbuExportUndDirektUeberleitung() throws Exception {
		inventar("600001", "Scanner");
		BatchJob exp = job("inventarAnlbuExportJob", "de.ixnovo.Kai.pojo.Suchkriterium.class", sk("600001"));
		List<String> z = zeilen(ergebnis(exp), "Datenübergabe Anlagenbuch");
		// The header joins field name and label with a colon; the data row shows the DIALOG
		// formulas applied, the constant 4300 and the description.
		assertTrue(z.get(0).startsWith("nummer|A01:Buchungskreis|A04:Bezeichnung|") && z.get(0).contains("|A06:Inventarnummer|"), z.get(0));
		assertTrue(z.get(1).startsWith("600001|4300|Scanner|"), z.get(1));

		// dieselbe Datei, um eine Zeile ohne Inventar ergänzt, wieder eingelesen: die Anlage wird angelegt
		BatchJob imp = warte(sp.getBatchService().createImportJob(admin, "direktUeberleitungJob", null, bk, ImportItemType.NONE, ImportMode.INSERT, importDatei(
				"Datenübergabe Anlagenbuch", new String[] { "nummer|A01:Buchungskreis|A04:Bezeichnung|A06:Inventarnummer", "600001|4300|Scanner|600001", "699999|4300|ZOhneInventar|699999" })));
		// The second row names inventory 699999, which was never saved, so it is reported and
		// skipped while the first row is processed.
		assertEquals("Inventar 0001/699999 nicht vorhanden.", text(imp).trim());
		assertEquals(0, anlagen("ZOhneInventar"), "keine Anlage ohne Inventar");
		String anlkey = sp.getInventarService().getInventar(admin, "Z43", "0001", "600001").getAnlkey();
		assertTrue(anlkey.startsWith("4300"), anlkey);
		// The new asset is found by the A02 part of the inventory's key with A03 "0000", and it
		// carries the inventory description.
		assertEquals("Scanner", sp.getAnlagenService().getAnlage(admin, bk, Map.of("A01", "4300", "A02", anlkey.substring(4, 16), "A03", "0000")).get("A04").toString().trim());
	}

	/** Anlagen ohne Inventar werden über das Import-Tableau (I0001 = J, I0010 = Anlage) zu neuen Inventaren */
	@Test
	void anlagenImport() throws Exception {
		String key = sp.getAnlagenService().createAnlage(admin, bk, Map.of("A01", "4300", "A04", "ZImport Beamer"));
		// The compressed filter selects assets by the A04 prefix ZImport. With the test flag
		// false, the inventory is actually created, as checked below.
		BatchJob imp = job("anlagenImportJob", "suchkriterium", B2Utils.compress("{\"A04\":\"ZImport\"}"), "test", false);
		assertEquals("1 Datensätze verarbeitet.", imp.getExitmessage());
		// The new inventory number is the 12-character A02 part of the asset key, and its key link
		// is the full key.
		Inventar inv = sp.getInventarService().getInventar(admin, "Z43", "0001", key.substring(4, 16));
		assertEquals("ZImport Beamer", inv.getBez().trim());
		assertEquals(key, inv.getAnlkey().trim());
	}

	/** Abgleich mit Änderung: die Bezeichnung des Inventars geht in die Anlage, das Protokoll ist ein PDF */
	@Test
	void abgleich() throws Exception {
		Inventar inv = inventar("600002", "Alt");
		String key = anlage(inv, "Alt");
		inv = sp.getInventarService().getInventar(admin, "Z43", "0001", "600002");
		// The description changes after linking, so the asset and the inventory now differ in A04.
		inv.setBez("Neu");
		sp.getInventarService().saveInventar(admin, inv, null, null, false);

		// With update true the job writes the change into the asset, which the last assertion
		// checks, besides printing the protocol.
		BatchJob abgleich = job("abgleichJob", "de.ixnovo.Kai.pojo.Suchkriterium.class", sk("600002"), "update", true);
		String pdf = pdfText(ergebnis(abgleich));
		assertTrue(pdf.contains("Änderungsprotokoll Anlagenbuchhaltung") && pdf.contains("600002 - Neu") && pdf.contains("Alt"), pdf);
		assertEquals("Neu", sp.getAnlagenService().getAnlage(admin, bk, Map.of("A01", "4300", "A02", key.substring(4, 16), "A03", "0000")).get("A04").toString().trim());
	}

	@Test
	void zuruecksetzen() throws Exception {
		anlage(inventar("600003", "Zurück"), "Zurück");
		BatchJob job = job("zuruecksetzenJob", "de.ixnovo.Kai.pojo.Suchkriterium.class", sk("600003"));
		assertEquals("COMPLETED", job.getExitcode(), job.getExitmessage());
		// Resetting leaves the inventory's asset key blank.
		assertTrue(sp.getInventarService().getInventar(admin, "Z43", "0001", "600003").getAnlkey().isBlank());
	}

	@Test
	void ueberpruefen() throws Exception {
		anlage(inventar("600004", "Geprüft"), "Geprüft");
		// Only the report text is checked; the inventory created above gives the run something to
		// read.
		BatchJob job = job("ueberpruefenJob", "delInvalidEntries", false);
		assertTrue(text(job).contains("Inventare gelesen."), text(job));
	}

	/** Dateiüberleitung: ein Satz der Übernahmedatei je Inventar, das Inventar erhält die Koppelnummer */
	@Test
	void dateiUeberleitung() throws Exception {
		inventar("600005", "Datei");
		BatchJob job = job("dateiUeberleitungJob", "de.ixnovo.Kai.pojo.Suchkriterium.class", sk("600005"), "applmode", "Export");
		assertEquals("text/csv", job.getResulttype());
		assertTrue(text(job).contains("Datei"), text(job));
		Inventar inv = sp.getInventarService().getInventar(admin, "Z43", "0001", "600005");
		// After the file transfer the inventory is marked as carrying a coupling number and has a
		// non-blank key.
		assertTrue(Boolean.TRUE.equals(inv.getIskoppelnummer()) && !inv.getAnlkey().isBlank(), inv.toString());
	}

	/** Umstellen der Anlagennummern einer anderen Anbindung zu Koppelnummern: die SAP-Anbindung lässt keine zu, das Inventar landet im Protokoll */
	@Test
	void anlagenUmstellen() throws Exception {
		inventar("600006", "Umstellen");
		// Direct SQL gives the inventory another application id and an old key, the starting state
		// for switching to coupling numbers. The number is read back from the service so that the
		// where clause matches its stored form.
		sqlBean.get().executeUpdate("update inventar set aapplid='sapa', anlkey='ALT600006' where mandant='Z43' and nummer=?",
				sp.getInventarService().getInventar(admin, "Z43", "0001", "600006").getNummer());
		BatchJob job = job("anlagenUmstellenJob", "de.ixnovo.Kai.pojo.Suchkriterium.class", sk("600006"), "applid", "sap3");
		assertEquals("Koppelnummern sind für sap3 nicht zulässig", text(job).trim());
	}

	/** Reimport: das Inventar mit der Koppelnummer der Anlage (Feld A06) wird der Anlage zugeordnet */
	@Test
	void reimportieren() throws Exception {
		inventar("600007", "Reimport");
		String key = sp.getAnlagenService().createAnlage(admin, bk, Map.of("A01", "4300", "A04", "Reimport", "A06", "K600007"));
		// Marks the inventory as coupled to K600007, the value placed in A06 of the asset, so the
		// reimport can match the two.
		sqlBean.get().executeUpdate("update inventar set aapplid='sap3', anlkey='K600007', iskoppelnummer='X', noaanlbu=' ' where mandant='Z43' and nummer=?",
				sp.getInventarService().getInventar(admin, "Z43", "0001", "600007").getNummer());
		BatchJob job = job("reimportierenJob", "test", false);
		assertEquals("COMPLETED", job.getExitcode(), job.getExitmessage());
		assertEquals(key, sp.getInventarService().getInventar(admin, "Z43", "0001", "600007").getAnlkey().trim());
	}

	/** Tableau-Felddefinitionen, Anlagenliste und Überprüfung der Anlagenzuordnung als PDF */
	@Test
	void anlagenDrucke() throws Exception {
		// The tableau print for DIALOG must show the tableau name and one of its formulas.
		String tableau = pdfText(ergebnis(warte(sp.getBatchService().createPrintJob(admin, "anlTabPrintJob", null, bk, new Long[] { dialogId }, true, true))));
		assertTrue(tableau.contains("Tableau Felddefinition") && tableau.contains("DIALOG") && tableau.contains("@BEZ"), tableau);
		anlage(inventar("600008", "Druckanlage"), "Druckanlage");
		String liste = pdfText(ergebnis(job("anlagenPrintJob", "suchkriterium", B2Utils.compress("{\"A04\":\"Druckanlage\"}"))));
		assertTrue(liste.contains("Anlagenliste") && liste.contains("Druckanlage"), liste);
		// An inventory with another application id and a coupling number, which the overview lists
		// under the label checked last.
		Inventar alt = inventar("600009", "Altzuordnung");
		alt.setApplid("info");
		alt.setAnlkey("K1");
		alt.setIskoppelnummer(true);
		sp.getInventarService().saveInventar(admin, alt, null, null, false);
		String ueberblick = pdfText(ergebnis(job("ueberblickPrintJob")));
		assertTrue(ueberblick.contains("Überprüfung Anlagenzuordnung") && ueberblick.contains("Druckanlage"), ueberblick);
		assertTrue(ueberblick.contains("INFOMA-Koppelnummer"), ueberblick);
	}
}
