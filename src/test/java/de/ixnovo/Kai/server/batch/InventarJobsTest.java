/*
 * Runs the inventory batch jobs of Mandant Z42 and checks exit codes, messages and the sheets of
 * their result files. The jobs are import with movements and an error workbook, export with one
 * sheet per rubric, reorganisation, pattern import, export of ignored new entries of a
 * stocktaking, and barcode label printing. The BeforeAll method creates the shared master data
 * once: Buchungskreis 0001; in 0000 the rubrics ZTECH and ZWART, only ZWART with movements, each
 * with one text free field; and main type ZIN. Imports are started for Buchungskreis 0000 and name
 * the target 0001 in the BucKr column. Tests share one database, so each uses its own number
 * range.
 */
package de.ixnovo.Kai.server.batch;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.SuchKriteriumFreifeld;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;
import de.ixnovo.Kai.shared.enumeration.ImportItemType;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Die Batch-Jobs der Inventargüter im eigenen Mandanten Z42 (Stammdaten in 0000, Inventare in 0001):
 * Import mit Bewegungen und Fehlermappe, Export mit Rubrik-Blättern, Reorganisation, Muster-Import,
 * Export der ignorierten Neuerfassungen einer Inventur.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InventarJobsTest extends BatchTestSupport {

	/**
	 * Used only for the raw inserts of stocktaking data in ignNeuExport.
	 */
	@Autowired
	KaiSQLBean sqlBean;

	User admin;
	/**
	 * Target of the pattern import, the stocktaking lookup and the label prints.
	 */
	Buchungskreis bk0001;

	@BeforeAll
	void stammdaten() throws Exception {
		admin = admin();
		Mandant m = new Mandant();
		m.setMandant("Z42");
		m.setBezeichnung("Inventar-Tests");
		sp.getMandantenService().saveMandant(admin, m);
		Buchungskreis b = new Buchungskreis();
		b.setMandant("Z42");
		b.setBuckr("0001");
		b.setBezeichnung("Buchungskreis 0001");
		b.setInvnumformatclass("de.ixnovo.Kai.formatter.GenericPattern10");
		bk0001 = sp.getMandantenService().saveBuchungskreis(admin, b);
		rubrik("ZTECH", false);
		// ZWART records movements, so its import and export rows carry lfdnr and it gets a sheet
		// of its own.
		rubrik("ZWART", true);
		freifeld("ZHERST", "ZTECH", "Eingabe", null);
		freifeld("ZWTEXT", "ZWART", "Eingabe", null);
		HauptTyp ht = new HauptTyp();
		ht.setMandant("Z42");
		ht.setBuckr("0000");
		ht.setHaupttyp("ZIN");
		ht.setBezeichnung("EDV");
		sp.getTypService().saveHaupttyp(admin, ht);
	}

	/**
	 * Every rubric is placed at position 1 and marked changeable.
	 */
	void rubrik(String name, boolean bewegung) throws Exception {
		Rubrik r = new Rubrik();
		r.setMandant("Z42");
		r.setBuckr("0000");
		r.setRubrik(name);
		r.setBezeichnung(name);
		r.setPos(1);
		r.setBewegung(bewegung);
		r.setAenderbar(true);
		sp.getRubrikService().saveRubrik(admin, r);
	}

	/**
	 * Free fields apply to all types (empty main and sub type) and are Text of length 40; the
	 * formula stays null for input fields.
	 */
	void freifeld(String name, String rubrik, String kategorie, String formel) throws Exception {
		FreifeldDef f = new FreifeldDef();
		f.setMandant("Z42");
		f.setBuckr("0000");
		f.setHaupttyp("");
		f.setUntertyp("");
		f.setName(name);
		f.setBezeichnung(name);
		f.setDatatyp("Text");
		f.setLen(40);
		f.setRubrik(rubrik);
		f.setPos(1);
		f.setKategorie(kategorie);
		f.setFormel(formel);
		sp.getFreifeldDefService().saveFreifeldDef(admin, f, true);
	}

	/**
	 * nummer may contain %, for example "2000%" covers 200001 to 200003.
	 */
	Suchkriterium sk(String nummer) {
		Suchkriterium sk = new Suchkriterium();
		sk.setMandant("Z42");
		sk.setBuckr("0001");
		sk.setInvnummer(nummer);
		return sk;
	}

	@Test
	void importMitBewegungenUndExport() throws Exception {
		// Of three inventory rows, 200002 has no type and is still stored, while 200003 names the
		// unknown type ZZZ. Of two movement rows, 299999 has no inventory. That gives the two
		// expected errors.
		BatchJob imp = warte(sp.getBatchService().createImportJob(admin, "inventarImportJob", null, buckr("Z42", "0000"), ImportItemType.INVENTAR, ImportMode.INSUPD, importDatei(
				"Inventare", new String[] { "BucKr|nummer|bezeichnung|haupttyp|#ZHERST", "0001|200001|Laptop|ZIN|Dell", "0001|200002|Drucker||HP", "0001|200003|falscher Typ|ZZZ|" },
				"ZWART", new String[] { "BucKr|nummer|lfdnr|#ZWTEXT", "0001|200001||Lüfter gereinigt", "0001|299999||gibt es nicht" })));
		byte[] fehler = ergebnis(imp);
		// The message argument shows both error sheets when the count differs.
		assertEquals("2 Fehler aufgetreten.", imp.getExitmessage(), zeilen(fehler, "Inventare") + " " + zeilen(fehler, "ZWART"));
		// (?s) lets the dot also match line breaks in the cell text before the error message.
		assertTrue(zeilen(fehler, "Inventare").get(1).matches("(?s)0001\\|200003\\|.*\\|Typ ZZZ nicht vorhanden\\."), zeilen(fehler, "Inventare").get(1));
		assertTrue(zeilen(fehler, "ZWART").get(1).startsWith("0001|299999|"));

		// Exports the base sheet (@GRUND) and one sheet per listed rubric, sorted by nummer.
		BatchJob exp = warte(sp.getBatchService().createInventarExportJob(admin, null, sk("2000%"), new String[] { "@GRUND", "ZTECH", "ZWART" }, new String[] { "nummer" }));
		// Two records, 200001 and 200002, since 200003 was rejected.
		assertEquals("2 Datensätze verarbeitet.", exp.getExitmessage());
		List<String> inv = zeilen(ergebnis(exp), "Inventare");
		// jede Spalte einmal: nummer, fremdschluessel, bezeichnung, ...; die Freifelder der Rubriken am Ende
		assertTrue(inv.get(0).startsWith("nummer|fremdschluessel|bezeichnung|beschreibung|haupttyp"), inv.get(0));
		assertTrue(inv.get(0).endsWith("|#ZHERST"), inv.get(0));
		assertTrue(inv.get(1).startsWith("200001||Laptop||ZIN") && inv.get(1).endsWith("|Dell"), inv.get(1));
		// The movement imported with an empty lfdnr comes out with lfdnr 1; only the text free
		// field of ZWART is exported.
		assertEquals(List.of("nummer|bezeichnung|lfdnr|#ZWTEXT", "200001|Laptop|1|Lüfter gereinigt"), zeilen(ergebnis(exp), "ZWART"));
	}

	/** Import im Modus INSERT: eine Bewegung mit lfdnr 0 ist neu und wird gespeichert */
	@Test
	void bewegungMitLfdnrNullImport() throws Exception {
		BatchJob imp = warte(sp.getBatchService().createImportJob(admin, "inventarImportJob", null, buckr("Z42", "0000"), ImportItemType.INVENTAR, ImportMode.INSERT, importDatei(
				"Inventare", new String[] { "BucKr|nummer|bezeichnung", "0001|700001|Monitor" },
				"ZWART", new String[] { "BucKr|nummer|lfdnr|#ZWTEXT", "0001|700001|~0|Kabel getauscht" })));
		assertEquals("COMPLETED", imp.getExitcode(), imp.getExitmessage());
		String nummer = sp.getInventarService().getInventar(admin, "Z42", "0001", "700001").getNummer();
		// The movement given lfdnr 0 is stored as number 1.
		assertNotNull(sp.getInventarService().getBewegung(admin, "Z42", "0001", "ZWART", nummer, 1L));
	}

	/** Export nach dem Text einer Bewegung, der einen Apostroph enthält */
	@Test
	void exportNachBewegungstextMitApostroph() throws Exception {
		BatchJob imp = warte(sp.getBatchService().createImportJob(admin, "inventarImportJob", null, buckr("Z42", "0000"), ImportItemType.INVENTAR, ImportMode.INSERT, importDatei(
				"Inventare", new String[] { "BucKr|nummer|bezeichnung", "0001|800001|Router", "0001|800002|Switch" },
				"ZWART", new String[] { "BucKr|nummer|lfdnr|#ZWTEXT", "0001|800001||Kabel von O'Neill", "0001|800002||Kabel von Meier" })));
		assertEquals("COMPLETED", imp.getExitcode(), imp.getExitmessage());
		SuchKriteriumFreifeld skf = new SuchKriteriumFreifeld();
		skf.setRubrik("ZWART");
		// The free field key is passed with its leading spaces.
		skf.setKey("      ZWTEXT");
		skf.setOp1("=");
		// Only the movement text of 800001 contains O'Neill, so the export must handle the
		// apostrophe and yield exactly one record.
		skf.setCv1("O'Neill");
		Suchkriterium sk = sk("8000%");
		sk.setBewegungenwerte(List.of(skf));

		// Only the base sheet is requested.
		BatchJob exp = warte(sp.getBatchService().createInventarExportJob(admin, null, sk, new String[] { "@GRUND" }, new String[] { "nummer" }));
		assertEquals("1 Datensätze verarbeitet.", exp.getExitmessage());
		assertTrue(zeilen(ergebnis(exp), "Inventare").get(1).startsWith("800001||Router"), zeilen(ergebnis(exp), "Inventare").toString());
	}

	/** Zahlenzellen für Zahlen-Freifelder mit Tausenderpunkt: 1234.5 kommt als 1234,50 an, unabhängig vom Locale */
	@Test
	void zahlenFreifeldImport() throws Exception {
		rubrik("ZZAHL", false);
		FreifeldDef f = new FreifeldDef();
		f.setMandant("Z42");
		f.setBuckr("0000");
		f.setHaupttyp("");
		f.setUntertyp("");
		f.setName("ZPREIS");
		f.setBezeichnung("Preis");
		f.setRubrik("ZZAHL");
		f.setPos(1);
		f.setDatatyp("Zahlen");
		f.setLen(10);
		f.setScale(2);
		// Scale 2 with thousands separator; the cell value 1234.5 must still arrive as that
		// number.
		f.setWiththousandseparator(true);
		sp.getFreifeldDefService().saveFreifeldDef(admin, f, true);
		BatchJob imp = warte(sp.getBatchService().createImportJob(admin, "inventarImportJob", null, buckr("Z42", "0000"), ImportItemType.INVENTAR, ImportMode.INSUPD,
				importDatei("Inventare", new String[] { "BucKr|nummer|bezeichnung|#ZPREIS", "0001|600001|Preis|~1234.5" })));
		assertEquals("COMPLETED", imp.getExitcode(), imp.getExitmessage());
		Inventar inv = sp.getInventarService().getInventar(admin, "Z42", "0001", "600001");
		Object preis = sp.getInventarService().getFreifelder(admin, inv).stream().filter(ff -> ff.getName().equals("ZPREIS")).findFirst().orElseThrow().getValue();
		// compareTo ignores scale, so 1234.5 and 1234.50 count as equal; the value is compared
		// through its text form.
		assertEquals(0, new java.math.BigDecimal("1234.5").compareTo(new java.math.BigDecimal(preis.toString())), "" + preis);
	}

	/** Die Reorganisation berechnet die Formelfelder neu: ein später angelegtes Formelfeld erhält seinen Wert */
	@Test
	void reorg() throws Exception {
		Inventar inv = new Inventar();
		inv.setMandant("Z42");
		inv.setBuckr("0001");
		inv.setNummer("300001");
		inv.setBez("Beamer");
		// Saved before the formula field ZFORM over @BEZ exists, so the field can only get
		// "Beamer" from the reorganisation.
		sp.getInventarService().saveInventar(admin, inv, null, null, false);
		freifeld("ZFORM", "ZTECH", "Formel", "@BEZ");

		BatchJob reorg = warte(sp.getBatchService().createInventarReorgJob(admin, null, sk("300001"), new String[] { "nummer" }));
		// sk("300001") has no %, so it selects just this one inventory.
		assertEquals("1 Datensätze verarbeitet.", reorg.getExitmessage());
		Inventar neu = sp.getInventarService().getInventar(admin, "Z42", "0001", "300001");
		assertEquals("Beamer", sp.getInventarService().getFreifelder(admin, neu).stream()
				.filter(f -> f.getName().equals("ZFORM")).findFirst().orElseThrow().getStringValue().trim());
	}

	/** Muster: Import mit Fehlermappe, Export und Reorganisation der Muster */
	@Test
	void musterImportExportReorg() throws Exception {
		// #ZM1 lies in the pattern range and is stored; ZM2 does not and is the one error.
		BatchJob imp = warte(sp.getBatchService().createImportJob(admin, "musterImportJob", null, bk0001, ImportItemType.MUSTER, ImportMode.INSUPD, importDatei(
				"Muster", new String[] { "nummer|bezeichnung|haupttyp|#ZHERST", "#ZM1|Muster Laptop|ZIN|Dell", "ZM2|kein Muster||" })));
		assertEquals("1 Fehler aufgetreten.", imp.getExitmessage());
		assertTrue(zeilen(ergebnis(imp), "Muster").get(1).endsWith("|Nummer ZM2 liegt nicht im Musterbereich."));
		assertEquals("Muster Laptop", sp.getInventarService().getInventar(admin, "Z42", "0001", "#ZM1").getBez().trim());

		BatchJob exp = warte(sp.getBatchService().createMusterExportJob(admin, null, sk("#ZM%"), new String[] { "@GRUND", "ZTECH" }, new String[] { "nummer" }));
		List<String> muster = zeilen(ergebnis(exp), "Muster");
		// contains checks the whole row, empty columns included.
		assertTrue(muster.contains("#ZM1|Muster Laptop||ZIN|||"), muster.toString());

		BatchJob reorg = warte(sp.getBatchService().createMusterReorgJob(admin, null, sk("#ZM%"), new String[] { "nummer" }));
		assertEquals("1 Datensätze verarbeitet.", reorg.getExitmessage());
	}

	/** Ignorierte Neuerfassungen einer Inventur (Ergebnisliste neu und ignoriert) als Inventar-Mappe */
	@Test
	void ignNeuExport() throws Exception {
		var sql = sqlBean.get();
		// Stocktaking ZI1 with status 1; the haushalt column holds 0001, under which getInventur
		// finds it through bk0001.
		sql.executeUpdate("insert into abistamm (mandant, haushalt, abinummer, bezeichnung, status) values (?,?,?,?,?)", "Z42", "0001", "ZI1", "Inventur", 1);
		// Two newly found items in the temporary inventory table, both with gangnr 001.
		sql.executeUpdate("insert into inventartmp (mandant, haushalt, abinummer, gangnr, nummer, bezeichnung) values (?,?,?,?,?,?)", "Z42", "0001", "ZI1", "001", "400001", "neu gefunden");
		sql.executeUpdate("insert into inventartmp (mandant, haushalt, abinummer, gangnr, nummer, bezeichnung) values (?,?,?,?,?,?)", "Z42", "0001", "ZI1", "001", "400002", "neu, nicht ignoriert");
		// Both are flagged new, but only 400001 has chkignore X, so only it belongs in the export.
		sql.executeUpdate("insert into ergebnisliste (mandant, haushalt, abinummer, gangnr, nummer, neu, chkignore) values (?,?,?,?,?,?,?)", "Z42", "0001", "ZI1", "001", "400001", "X", "X");
		sql.executeUpdate("insert into ergebnisliste (mandant, haushalt, abinummer, gangnr, nummer, neu, chkignore) values (?,?,?,?,?,?,?)", "Z42", "0001", "ZI1", "001", "400002", "X", " ");
		// The export job takes the stocktaking by its id.
		Long abiId = sp.getInventurService().getInventur(admin, bk0001, "ZI1").getId();

		BatchJob exp = warte(sp.getBatchService().createExportJob(admin, "ignNeuExportJob", null, bk0001, new Long[] { abiId }));
		assertEquals("1 Datensätze verarbeitet.", exp.getExitmessage());
		List<String> inv = zeilen(ergebnis(exp), "Inventare");
		// Header plus the one ignored entry.
		assertEquals(2, inv.size());
		assertTrue(inv.get(1).startsWith("400001||neu gefunden"), inv.get(1));
	}

	/** Barcode-Etiketten: je Inventar des Suchkriteriums ein Etikett mit der Inventarnummer */
	@Test
	void barcodeDruck() throws Exception {
		for (String nummer : new String[] { "500001", "500002" }) {
			Inventar inv = new Inventar();
			inv.setMandant("Z42");
			inv.setBuckr("0001");
			inv.setNummer(nummer);
			inv.setBez("Etikett " + nummer);
			sp.getInventarService().saveInventar(admin, inv, null, null, false);
		}
		// Label types ZB with five rows and ZR with one row per sheet, each with layout ZL, whose
		// single element prints the @BARCODE formula.
		BatchJob eti = warte(sp.getBatchService().createImportJob(admin, "etikettenImportJob", null, buckr("Z42", "0000"), ImportItemType.NONE, ImportMode.INSERT, importDatei(
				"Etikettentypen", new String[] { "etityp|bezeichnung|papierbreite|papierhoehe|anzahlspalten|anzahlzeilen", "ZB|Etiketten|~1000|~500|~2|~5", "ZR|Eine Zeile|~1000|~300|~2|~1" },
				"Etikettenlayouts", new String[] { "etityp|etilay|bezeichnung|invetikett", "ZB|ZL|Inventar|true", "ZR|ZL|Inventar|true" },
				"Darstellungselemente", new String[] { "etityp|etilay|xpos|ypos|breite|schrift|groesse|formel", "ZB|ZL|~10|~10|~400|Arial|~10|@BARCODE",
						"ZR|ZL|~10|~10|~400|Arial|~10|@BARCODE" })));
		assertEquals("COMPLETED", eti.getExitcode(), eti.getExitmessage());
		// The ZB layout id, chosen by label type since both types use the layout name ZL.
		Long layoutId = sp.getEtikettenService().getAllEtikettenLayouts(admin, buckr("Z42", "0000"), true, BarcodeMode.INVENTAR).stream()
				.filter(l -> l.getEtityp().trim().equals("ZB")).findFirst().orElseThrow().getId();

		// Parameters are the layout id and the search criterion as JSON under the class-name key;
		// "50000%" covers 500001 and 500002.
		BatchJob druck = warte(sp.getBatchService().createPrintJob2(admin, "barcodePrintJob", null, bk0001,
				parameter("etiLayId", layoutId, "de.ixnovo.Kai.pojo.Suchkriterium.class", objectMapper.writeValueAsString(sk("50000%")))));
		// The result type is checked first, with the exit message shown if the print failed.
		assertEquals("application/pdf", druck.getResulttype(), druck.getExitmessage());
		String text = pdfText(ergebnis(druck));
		assertTrue(text.contains("500001") && text.contains("500002"), text);

		// ebenso ein Standard-Layout, das saveMandant dem Mandanten mitgibt
		Long standard = sp.getEtikettenService().getAllEtikettenLayouts(admin, buckr("Z42", "0000"), true, BarcodeMode.INVENTAR).stream()
				.filter(l -> l.getEtityp().trim().equals("Zweckform L4778-20") && l.getEtilay().trim().equals("Standard")).findFirst().orElseThrow().getId();
		druck = warte(sp.getBatchService().createPrintJob2(admin, "barcodePrintJob", null, bk0001,
				parameter("etiLayId", standard, "de.ixnovo.Kai.pojo.Suchkriterium.class", objectMapper.writeValueAsString(sk("50000%")))));
		assertEquals("application/pdf", druck.getResulttype(), druck.getExitmessage());
		text = pdfText(ergebnis(druck));
		assertTrue(text.contains("500001") && text.contains("500002"), text);

		// nach Räumen sortiert auf einem Bogen mit nur einer Zeile: Raum-Etikett und Etikett
		Long eineZeile = sp.getEtikettenService().getAllEtikettenLayouts(admin, buckr("Z42", "0000"), true, BarcodeMode.INVENTAR).stream()
				.filter(l -> l.getEtityp().trim().equals("ZR")).findFirst().orElseThrow().getId();
		// With sorted true on the one-row type ZR, the items have no location, so the output is
		// expected to contain the heading "ohne Standort".
		druck = warte(sp.getBatchService().createPrintJob2(admin, "barcodePrintJob", null, bk0001,
				parameter("etiLayId", eineZeile, "sorted", true, "de.ixnovo.Kai.pojo.Suchkriterium.class", objectMapper.writeValueAsString(sk("50000%")))));
		assertEquals("application/pdf", druck.getResulttype(), druck.getExitmessage());
		text = pdfText(ergebnis(druck));
		assertTrue(text.contains("ohne Standort") && text.contains("500001"), text);
	}
}
