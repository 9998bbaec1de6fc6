/*
 * Imports master data into Buchungskreis 0000 of Mandant 001 once, then runs print jobs over it
 * and checks the extracted PDF text. The parameterized test checks the title, key and description
 * of each list. The other tests check a Freifeld whose Rubrik is missing, the cutting of an
 * overlong user name, and the page headers, page counts and completeness across several pages of
 * Mengeneinheiten.
 */
package de.ixnovo.Kai.server.batch;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ImportItemType;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Die Stammdaten-Drucke des Mandanten 001 (startPrintJob: PDF aus den Layouts), mit dem
 * Seitenumbruch (Kopf und "Seite n von N" auf jeder Seite) und der Spaltenregel (ein Text passt in
 * seine Spalte oder wird mit "..." gekürzt).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PrintJobsTest extends BatchTestSupport {

	User admin;
	Buchungskreis bk0000;

	@BeforeAll
	void stammdaten() throws Exception {
		admin = admin();
		bk0000 = buckr("001", "0000");
		List<String> einheiten = new ArrayList<>(List.of("einheit|bezeichnung"));
		// The 70 units P01 to P70 are meant to run past one page for the page-break test.
		for (int i = 1; i <= 70; i++)
			einheiten.add(String.format("P%02d|Druckeinheit %d", i, i));
		importiere("mengeneinheitImportJob", "Mengeneinheiten", einheiten.toArray(new String[0]));
		importiere("rubrikImportJob", "Rubriken", "rubrik|bezeichnung|pos|bewegung|aenderbar", "ZPRUB|Druckrubrik|~9|false|true");
		importiere("standortImportJob", "Standorte", "standort1|standort2|standort3|bezeichnung", "ZPG|||Druckgebäude", "ZPG|E1||Druckebene");
		importiere("orgeinheitImportJob", "OrgEinheiten", "orgeinheit|bereich|bezeichnung", "ZPO||Druckeinheit");
		importiere("typImportJob", "Typen", "haupttyp|untertyp|bezeichnung", "ZPT||Drucktyp");
		importiere("freifelddefImportJob", "Freifelddefinitionen", "haupttyp|untertyp|name|bezeichnung|datatyp|len|rubrik|pos|kategorie",
				"||ZPF|Druckfeld|Text|~20|ZPRUB|~1|Eingabe");
		// The Benutzer import also gets a Zugriffsrechte sheet holding only its header row; the
		// long name is the one benutzerDruckSpalten expects to be cut.
		importiere("userImportJob", "Benutzer", new String[] { "mandant|userid|name", "|ZLANG|Ein ganz besonders langer Benutzername, der nicht in die Spalte passt" },
				"Zugriffsrechte", new String[] { "mandant|userid|buckr" });
	}

	void importiere(String job, String blatt, String... zeilen) throws Exception {
		// The cast hands the rows over as one element, so blatt and zeilen become two entries of
		// the Object... overload; without it this call would resolve to this same method again.
		importiere(job, blatt, (Object) zeilen);
	}

	void importiere(String job, Object... blaetter) throws Exception {
		// Any exit code other than COMPLETED fails the calling test, with the job's exit message
		// as the failure text.
		BatchJob bj = warte(sp.getBatchService().createImportJob(admin, job, null, bk0000, ImportItemType.NONE, ImportMode.INSUPD, importDatei(blaetter)));
		assertEquals("COMPLETED", bj.getExitcode(), bj.getExitmessage());
	}

	byte[] drucke(String job) throws Exception {
		BatchJob bj = warte(sp.getBatchService().createPrintJob(admin, job, null, bk0000, new Long[] { 0L }, true, true));
		// A result type other than application/pdf fails with the exit message before the bytes
		// are fetched.
		assertEquals("application/pdf", bj.getResulttype(), bj.getExitmessage());
		return ergebnis(bj);
	}

	/**
	 * Each row is job; title; key; description, and all three texts must appear somewhere in the
	 * PDF.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
		"mandantPrintJob; Mandanten-Verzeichnis; 001; Mandant 001",
		"rubrikPrintJob; Rubriken; ZPRUB; Druckrubrik",
		"standortPrintJob; Standorte; ZPG; Druckebene",
		"orgeinheitPrintJob; Org.-Einheiten; ZPO; Druckeinheit",
		"typPrintJob; Typen; ZPT; Drucktyp",
		"freifelddefPrintJob; Freifelder-Verzeichnis; ZPF; Druckfeld" })
	void stammdatenDruck(String job, String titel, String schluessel, String bezeichnung) throws Exception {
		String text = pdfText(drucke(job));
		assertTrue(text.contains(titel) && text.contains(schluessel) && text.contains(bezeichnung), text);
	}

	/** Ein Freifeld, dessen Rubrik es nicht gibt, steht mit dem Schlüssel der Rubrik im Druck */
	@Test
	void freifeldOhneRubrikDruck() throws Exception {
		// ZPNIX was never imported as a Rubrik, so this Freifeld points at one that does not
		// exist.
		importiere("freifelddefImportJob", "Freifelddefinitionen", "haupttyp|untertyp|name|bezeichnung|datatyp|len|rubrik|pos|kategorie",
				"||ZPX|Feld ohne Rubrik|Text|~20|ZPNIX|~1|Eingabe");
		String text = pdfText(drucke("freifelddefPrintJob"));
		assertTrue(text.contains("Rubrik: ZPNIX") && text.contains("Feld ohne Rubrik"), text);
	}

	/** Die Benutzerliste: der Name passt ganz in seine Spalte, ein zu langer wird mit "..." gekürzt */
	@Test
	void benutzerDruckSpalten() throws Exception {
		String text = pdfText(drucke("userPrintJob"));
		assertTrue(text.contains("Administrator"), text);
		// The start of the name must appear and its tail must not, and the regex below wants "..."
		// after that start on the same line.
		assertTrue(text.contains("Ein ganz besonders langer") && !text.contains("nicht in die Spalte passt"), text);
		assertTrue(Pattern.compile("Ein ganz besonders langer[^\\n]*\\.\\.\\.").matcher(text).find(), text);
	}

	/** 70 Mengeneinheiten: mehrere Seiten, jede mit Kopf, "Seite n von N" (N = Seitenzahl) und Fuß */
	@Test
	void mengeneinheitenSeitenumbruch() throws Exception {
		try (PDDocument doc = Loader.loadPDF(drucke("mengeneinheitPrintJob"))) {
			int seiten = doc.getNumberOfPages();
			assertTrue(seiten >= 2, "Seiten: " + seiten);
			PDFTextStripper stripper = new PDFTextStripper();
			StringBuilder alle = new StringBuilder();
			for (int s = 1; s <= seiten; s++) {
				// Setting both the start and end page to s extracts that one page alone.
				stripper.setStartPage(s);
				stripper.setEndPage(s);
				String seite = stripper.getText(doc);
				assertTrue(seite.contains("Seite " + s + " von " + seiten) && seite.contains("Einheit") && seite.contains("Liste über Mengeneinheiten"), seite);
				alle.append(seite);
			}
			for (int i = 1; i <= 70; i++) {
				Matcher m = Pattern.compile(String.format("P%02d\\s+Druckeinheit %d\\s", i, i)).matcher(alle);
				// The second find resumes after the first match, so this holds only for exactly
				// one occurrence; the trailing \s requires the number to end there.
				assertTrue(m.find() && !m.find(), "P" + i + " genau einmal");
			}
		}
	}
}
