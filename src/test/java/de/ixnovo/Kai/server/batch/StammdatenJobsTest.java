/*
 * Runs the master-data import jobs of the batch service against small generated workbooks, then
 * checks both the error workbook and the matching export. In the parameterized cases and the label
 * test, each import file holds one good row and one bad row. The job must report one error and
 * return an error workbook holding the header and the bad row with its message. Afterwards the
 * matching export job must yield the good row. The user test chains several imports and exports,
 * and every job is awaited with warte before its result is read.
 */
package de.ixnovo.Kai.server.batch;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportItemType;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Die Stammdaten-Importe schreiben die gute Zeile und legen die schlechte mit ihrer Meldung
 * in die Fehlermappe; der passende Export liefert die importierte Zeile (bei Typ und Tabelle, die
 * keinen Export haben, der Dienst).
 */
class StammdatenJobsTest extends BatchTestSupport {

	/**
	 * Check used for the cases that have no export job: it queries a service directly to prove
	 * that the good row was stored.
	 */
	interface Vorhanden {
		boolean pruefe(ServiceProvider sp, User user, Buchungskreis buckr) throws Exception;
	}

	/** zeilen[0] = Überschriften; schlecht = die Zeile, die in der Fehlermappe landet */
	record Fall(String importJob, String blatt, String[] zeilen, String schlecht, String fehler,
	            String exportJob, String exportBlatt, String exportZeile, Vorhanden vorhanden) {
		/**
		 * Returning the import job name makes each parameterized run appear under that name in the
		 * test report.
		 */
		@Override
		public String toString() {
			return importJob;
		}
	}

	/**
	 * Seven cases, each with a bad row that fails for its own reason: a duplicate key, a formula
	 * that does not parse, a missing parent location or org unit, a missing main type, a duplicate
	 * table entry, or a missing description. For typ and tabelle the three export fields stay null
	 * and vorhanden is set; for all others it is the reverse.
	 */
	static Stream<Fall> faelle() {
		return Stream.of(
			new Fall("mengeneinheitImportJob", "Mengeneinheiten", new String[] { "einheit|bezeichnung", "ZQ1|Testeinheit", "STK|doppelt" },
				"STK|doppelt", "bereits vorhanden.", "mengeneinheitExportJob", "Mengeneinheiten", "ZQ1|Testeinheit", null),
			new Fall("rubrikImportJob", "Rubriken", new String[] { "rubrik|bezeichnung|pos|bewegung|aenderbar|fsichtbar", "ZRUB|Testrubrik|~7|false|true|", "ZBAD|kaputt|~8|false|true|(((" },
				"ZBAD|kaputt", "Syntaxfehler in Formel \"(((\" an Position 4: Ausdruck erwartet.", "rubrikExportJob", "Rubriken", "ZRUB|Testrubrik", null),
			new Fall("standortImportJob", "Standorte", new String[] { "standort1|standort2|standort3|bezeichnung", "ZG1|||Testgebäude", "ZG9|E9|R9|ohne Gebäude" },
				"ZG9|E9|R9|ohne Gebäude", "nicht vorhanden.", "standortExportJob", "Standorte", "ZG1|||Testgebäude", null),
			new Fall("orgeinheitImportJob", "OrgEinheiten", new String[] { "orgeinheit|bereich|bezeichnung", "ZO1||Testeinheit", "ZO9|B9|ohne OE" },
				"ZO9|B9|ohne OE", "nicht vorhanden.", "orgeinheitExportJob", "OrgEinheiten", "ZO1||Testeinheit", null),
			new Fall("typImportJob", "Typen", new String[] { "haupttyp|untertyp|bezeichnung", "ZT1||Testtyp", "ZT9|U9|ohne Haupttyp" },
				"ZT9|U9|ohne Haupttyp", "Haupttyp ZT9 nicht vorhanden.", null, null, null,
				(sp, u, b) -> sp.getTypService().getHaupttyp(u, b, "ZT1") != null),
			new Fall("tabelleImportJob", "Tabellen", new String[] { "Tabelle|Schlüssel 1|Inhalt", "ZTAB||Testtabelle", "ZTAB||doppelt" },
				"ZTAB|", "|doppelt|Satz 0010000ZTAB bereits vorhanden.", null, null, null,
				(sp, u, b) -> sp.getTabellenService().getAllTabellen(u, b, false).stream().anyMatch(t -> "ZTAB".equals(t.getKey1().trim()))),
			new Fall("freifelddefImportJob", "Freifelddefinitionen", new String[] { "haupttyp|untertyp|name|bezeichnung|datatyp|len|kategorie", "||ZFF|Testfeld|Text|~20|Manuell", "||ZOHNE||Text|~5|Manuell" },
				"||ZOHNE||Text", "Bezeichnung des Freifelds erforderlich.", "freifelddefExportJob", "Freifelddefinitionen", "||ZFF|Testfeld|Text", null));
	}

	@ParameterizedTest
	@MethodSource("faelle")
	void importUndExport(Fall f) throws Exception {
		User admin = admin();
		Buchungskreis buckr = buckr("001", "0000");
		// In mode INSERT the good row is written, and the bad row ends up in the error workbook
		// that ergebnis(imp) returns.
		BatchJob imp = warte(sp.getBatchService().createImportJob(admin, f.importJob(), null, buckr, ImportItemType.NONE, ImportMode.INSERT,
				importDatei(f.blatt(), f.zeilen())));
		assertEquals("1 Fehler aufgetreten.", imp.getExitmessage());
		// Null is passed instead of a sheet name for the error workbook; index 0 is the header
		// line and index 1 the rejected row.
		List<String> fehler = zeilen(ergebnis(imp), null);
		// Two rows means the header plus exactly the one bad row; the list itself serves as the
		// failure text.
		assertEquals(2, fehler.size(), fehler.toString());
		// Only prefix and suffix are compared, because the cells between the schlecht prefix and
		// the message are not fixed by the test.
		assertTrue(fehler.get(1).startsWith(f.schlecht()) && fehler.get(1).endsWith(f.fehler()), fehler.get(1));

		// Without an export job, the service check replaces the export and the test ends here.
		if (f.exportJob() == null) {
			assertTrue(f.vorhanden().pruefe(sp, admin, buckr));
			return;
		}
		// The export reads the same Buchungskreis the import wrote to, so the good row must appear
		// among its rows.
		BatchJob exp = warte(sp.getBatchService().createExportJob(admin, f.exportJob(), null, buckr, new Long[] { 0L }));
		// The exit message is passed as the assertion text, so a failed export shows its reason.
		assertEquals("COMPLETED", exp.getExitcode(), exp.getExitmessage());
		// A prefix match suffices because exportZeile names only the leading cells of the exported
		// row.
		assertTrue(zeilen(ergebnis(exp), f.exportBlatt()).stream().anyMatch(z -> z.startsWith(f.exportZeile())));
	}

	/** Etiketten: drei Blätter (Typen, Layouts, Darstellungselemente), ein Layout ohne Typ ist falsch */
	@Test
	void etikettenImportUndExport() throws Exception {
		User admin = admin();
		Buchungskreis buckr = buckr("001", "0000");
		// Three sheets in one file: layout ZE/ZL refers to type ZE from the first sheet, while
		// ZX/ZL names a type that is defined nowhere.
		BatchJob imp = warte(sp.getBatchService().createImportJob(admin, "etikettenImportJob", null, buckr, ImportItemType.NONE, ImportMode.INSERT, importDatei(
				"Etikettentypen", new String[] { "etityp|bezeichnung|papierbreite|papierhoehe|anzahlspalten|anzahlzeilen", "ZE|Testtyp|~1000|~500|~2|~5" },
				"Etikettenlayouts", new String[] { "etityp|etilay|bezeichnung|invetikett", "ZE|ZL|Testlayout|true", "ZX|ZL|ohne Typ|true" },
				"Darstellungselemente", new String[] { "etityp|etilay|xpos|ypos|breite|schrift|groesse|formel", "ZE|ZL|~10|~10|~400|Arial|~10|@BARCODE" })));
		assertEquals("1 Fehler aufgetreten.", imp.getExitmessage());
		// Here the error rows are read from the sheet named after the failing input sheet; row 1
		// is the ZX/ZL layout.
		String fehler = zeilen(ergebnis(imp), "Etikettenlayouts").get(1);
		assertTrue(fehler.startsWith("ZX|ZL|ohne Typ|") && fehler.endsWith("|Etikettentyp ZX nicht vorhanden."), fehler);

		byte[] exp = ergebnis(warte(sp.getBatchService().createExportJob(admin, "etikettenExportJob", null, buckr, new Long[] { 0L })));
		// Cells given as ~1000 and ~500 in the import come back as 1000 and 500, so the expected
		// prefix has no tilde.
		assertTrue(zeilen(exp, "Etikettentypen").stream().anyMatch(z -> z.startsWith("ZE|Testtyp|1000|500")));
		assertTrue(zeilen(exp, "Etikettenlayouts").stream().anyMatch(z -> z.startsWith("ZE|ZL|Testlayout")));
		// Both ends are checked because the formula is the last cell and the cells between x, y
		// and width are not fixed.
		assertTrue(zeilen(exp, "Darstellungselemente").stream().anyMatch(z -> z.startsWith("ZE|ZL|10|10|400") && z.endsWith("@BARCODE")));
	}

	/**
	 * Benutzer: der Import (ohne ausgewählten Mandanten: alle Mandanten) legt den Benutzer mit seinem
	 * Recht an, der Export liefert beide; ein Recht für einen unbekannten Benutzer weist die Datei ab.
	 * Der erneute Import des Exports (Passwort-Spalte leer) lässt das Passwort des Benutzers stehen.
	 */
	@Test
	void benutzerImportUndExport() throws Exception {
		User admin = admin();
		Buchungskreis buckr = buckr("001", "0000");
		// The leading empty cell is the mandant column; this same user row is used by both imports
		// below.
		String[] benutzer = { "mandant|userid|name|Email|Passwort", "|ZMEIER|Zora Meier|zora@example.org|Start123" };
		// ZNIEMAND does not exist, so this file must be refused; the second import then shows that
		// the refusal left nothing that blocks ZMEIER.
		BatchJob falsch = warte(sp.getBatchService().createImportJob(admin, "userImportJob", null, buckr, ImportItemType.NONE, ImportMode.INSUPD,
				importDatei("Benutzer", benutzer, "Zugriffsrechte", new String[] { "mandant|userid|buckr|Online", "001|ZNIEMAND|0000|~3" })));
		// Unlike the per-row jobs, this job reports one file-level message rather than a count of
		// errors.
		assertEquals("Beim Import der Benutzerliste sind Fehler aufgetreten.", falsch.getExitmessage());

		BatchJob imp = warte(sp.getBatchService().createImportJob(admin, "userImportJob", null, buckr, ImportItemType.NONE, ImportMode.INSUPD,
				importDatei("Benutzer", benutzer, "Zugriffsrechte", new String[] { "mandant|userid|buckr|Online", "001|ZMEIER|0000|~3" })));
		assertEquals("COMPLETED", imp.getExitcode(), imp.getExitmessage());

		byte[] exp = ergebnis(warte(sp.getBatchService().createExportJob(admin, "userExportJob", null, buckr, new Long[] { 0L })));
		// The export row has an empty cell between name and Email that the import header lacks.
		assertTrue(zeilen(exp, "Benutzer").stream().anyMatch(z -> z.startsWith("|ZMEIER|Zora Meier||zora@example.org")));
		// The access row comes back as imported, with 3 lacking its tilde, followed by a further
		// cell holding 0.
		assertTrue(zeilen(exp, "Zugriffsrechte").stream().anyMatch(z -> z.startsWith("001|ZMEIER|0000|3|0")));

		// Read before the re-import, so its stored password can be compared with the one present
		// afterwards.
		User meier = benutzer(admin, "ZMEIER");
		// The id of ZMEIER is passed after 0L, and the resulting bytes become the next import file
		// unchanged.
		byte[] nurMeier = ergebnis(warte(sp.getBatchService().createExportJob(admin, "userExportJob", null, buckr, new Long[] { 0L, meier.getId() })));
		// The export bytes are written to a temporary .xlsx in DIR because createImportJob takes a
		// file path string.
		BatchJob wieder = warte(sp.getBatchService().createImportJob(admin, "userImportJob", null, buckr, ImportItemType.NONE, ImportMode.INSUPD,
				Files.write(Files.createTempFile(DIR, "import", ".xlsx"), nurMeier).toString()));
		assertEquals("COMPLETED", wieder.getExitcode(), wieder.getExitmessage());
		assertEquals(meier.getPasswd(), benutzer(admin, "ZMEIER").getPasswd());
	}

	/**
	 * Looks up a user by userid among all users the admin sees; orElseThrow fails the test with
	 * NoSuchElementException when none matches.
	 */
	User benutzer(User admin, String userid) throws Exception {
		return sp.getUserService().getAllUser(admin).stream().filter(u -> userid.equals(u.getUserid())).findFirst().orElseThrow();
	}

	@Test
	void mandantExport() throws Exception {
		// No import precedes this export, so the checked rows for mandant 001 and its
		// Buchungskreis 0000 must already exist in the test data.
		byte[] exp = ergebnis(warte(sp.getBatchService().createExportJob(admin(), "mandantExportJob", null, buckr("001", "0000"), new Long[] { 0L })));
		assertTrue(zeilen(exp, "Mandanten").stream().anyMatch(z -> z.startsWith("001|Mandant 001")));
		assertTrue(zeilen(exp, "Buchungskreise").stream().anyMatch(z -> z.startsWith("001|0000|Zentrale Stammdaten")));
	}
}
