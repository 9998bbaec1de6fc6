/*
 * Runs the headless client end to end: a new Mandant 400 is saved, the template STANDARD-INV_01 is
 * chosen in the Druckvorlagen master data, two inventory items are stored, and the "Bestandsliste"
 * template is run from the inventory list. The generated .docx is found in Const.TMPDIR by name
 * and modification time, and Apache POI extracts its text for checking. The save path is then run
 * to check the file filter it offers. start and stop share one KaiClientTestContext across the
 * class. The test relies on the order of the context stack: select, master data, back to select,
 * list, template choice.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.*;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.client.inventar.PanelInvQry;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.filechooser.FileFilter;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Standard-Druckvorlage "Bestandsliste" abonnieren und aus der Inventarliste ein Dokument
 * erstellen, im Client ohne Bildschirm.
 */
class DruckvorlagenDialogTest {

	/**
	 * Static so that JUnit creates it before the BeforeAll method, which hands it to
	 * KaiClientTestContext.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Throwable {
		KaiClientTestContext.start(dir);
	}

	@AfterAll
	static void stop() throws Exception {
		KaiClientTestContext.stop();
	}

	@Test
	void abonnierenUndDokumentErstellen() throws Throwable {
		Mandant m = new Mandant();
		m.setMandant("400");
		m.setBezeichnung("Mandant 400");
		sp().getMandantenService().saveMandant(dc.user.getUser(), m); // mit den Standard-Druckvorlagen
		ContextSelect select = select("400", "0000");
		ContextBerichtsDokumentVerwaltung verwaltung = stammdaten(select, "Druckvorlagen");
		verwaltung.selectedValue = verwaltung.model.rowValues().stream().filter(d -> d.getTemplateid().equals("STANDARD-INV_01")).findFirst()
				.orElseThrow();
		act(verwaltung, "!auswaehlen");

		// substring(9) keeps the last digit, so the names become "Laptop 1" and "Laptop 2", which
		// the text assertions below look for.
		for (String n : new String[] { "0000000001", "0000000002" }) {
			Inventar inv = new Inventar();
			inv.setMandant("400");
			inv.setBuckr("0000");
			inv.setNummer(n);
			inv.setBez("Laptop " + n.substring(9));
			inv.setMenge(BigDecimal.ONE);
			inv.setEinheit("STK");
			inv.setDatumzugang(new Timestamp(System.currentTimeMillis()));
			sp().getInventarService().saveInventar(dc.user.getUser(), inv, null, null, false);
		}
		// Pops every context above select so that "ISUC" and the list panel act on it.
		while (top() != select)
			window.popContext();
		act(select, "ISUC");
		new PanelInvQry(top()); // die angezeigte Liste (ohne Markierung: alle Inventare)
		ContextBerichtsDokumentAuswahl auswahl = push(new ContextBerichtsDokumentAuswahl());
		auswahl.publicSelectedTemplate = auswahl.publicTableModel.rowValues().stream()
				.filter(d -> d.getName().equals("Bestandsliste")).findFirst().orElseThrow();
		act(auswahl, "!publicSelectedTemplateChanged");
		auswahl.saveDoc = false;
		// One second of slack lets a document written in the same second pass the lastModified
		// filter, while older files with the same name prefix are skipped.
		long start = System.currentTimeMillis() - 1000;
		act(auswahl, "!exec");

		File doc = Arrays.stream(Const.TMPDIR.listFiles((d, name) -> name.startsWith("Bestandsliste-400-0000-") && name.endsWith(".docx")))
				.filter(f -> f.lastModified() >= start).max(Comparator.comparing(File::lastModified)).orElseThrow();
		try (XWPFWordExtractor text = new XWPFWordExtractor(new XWPFDocument(new FileInputStream(doc)))) {
			String s = text.getText();
			assertTrue(s.contains("Bestandsliste"), s);
			assertTrue(s.contains("0000000001\tLaptop 1") && s.contains("0000000002\tLaptop 2"), s);
		}

		// Speichern: das Dokument ist immer docx, die Dateiauswahl bietet kein pdf an.
		auswahl.saveDoc = true;
		FileFilter filter = dateiFilter(() -> act(auswahl, "!exec"));
		assertTrue(filter.accept(new File("Bestandsliste.docx")));
		assertFalse(filter.accept(new File("Bestandsliste.pdf")));
	}
}
