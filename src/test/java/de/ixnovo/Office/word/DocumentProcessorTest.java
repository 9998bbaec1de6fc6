/*
 * Builds Word documents in memory with Apache POI, one run per paragraph so that each tag lies
 * inside a single run. It runs DocumentProcessor over them and reads the result back as plain text
 * with XWPFWordExtractor. vorlageAusfuellen runs stages 1 and 2 in turn, serializing between them,
 * and gathers the errors of both stages. The other two tests run stage 2 alone.
 */
package de.ixnovo.Office.word;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.pojo.Mandant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;

/**
 * Die Tag-Sprache der Word-Druckvorlagen in beiden Stufen, wie CtrlBerichtsDokumentAuswahl sie
 * durchläuft: Werte mit Format, FOR-Blöcke in Absätzen und Tabellenzeilen, IF/ELSE, NOT und
 * Vergleich, eingebundene Vorlagen und fehlerhafte Tags.
 */
class DocumentProcessorTest {

	@Test
	void vorlageAusfuellen() throws Exception {
		XWPFDocument vorlage = new XWPFDocument();
		absatz(vorlage, "{{VORLAGE kopf}}");
		absatz(vorlage, "Mandant {{M.mandant}} {{M.bezeichnung}}");
		absatz(vorlage, "{{FOR x IN L}}");
		absatz(vorlage, "{{x.nummer}}: {{x.menge:0.00}}");
		absatz(vorlage, "{{END}}");
		absatz(vorlage, "{{IF L.size() == 2}}");
		absatz(vorlage, "zwei");
		absatz(vorlage, "{{ELSE}}");
		absatz(vorlage, "andere");
		absatz(vorlage, "{{END}}");
		absatz(vorlage, "{{IF NOT FLAG}}");
		absatz(vorlage, "ohne Flag");
		absatz(vorlage, "{{END}}");
		absatz(vorlage, "Fehler:{{UNBEKANNT.feld}}");
		// In row 1, FOR opens in the first cell and END closes in the last, so the whole row
		// repeats for each element of L.
		XWPFTable t = vorlage.createTable(2, 2);
		t.getRow(0).getCell(0).setText("Nr");
		t.getRow(0).getCell(1).setText("Menge");
		t.getRow(1).getCell(0).setText("{{FOR x IN L}}{{x.nummer}}");
		t.getRow(1).getCell(1).setText("{{x.menge}}{{END}}");
		// The loader below hands out this document for the name kopf, and its DATUM tag is filled
		// from the same globals.
		XWPFDocument kopf = new XWPFDocument();
		absatz(kopf, "Kopf {{DATUM}}");

		Mandant m = new Mandant();
		m.setMandant("001");
		m.setBezeichnung("Mandant 001");
		Map<String, Object> globals = new HashMap<>();
		globals.put("M", m);
		// The elements are maps, so x.nummer and x.menge read map keys.
		globals.put("L", new ArrayList<>(List.of(new TreeMap<>(Map.of("nummer", "A1", "menge", new BigDecimal("1.5"))),
				new TreeMap<>(Map.of("nummer", "A2", "menge", new BigDecimal("2"))))));
		// FLAG is false, so the IF NOT FLAG block is kept.
		globals.put("FLAG", false);
		globals.put("DATUM", "12.12.2026");
		Map<Object, Throwable> fehler = new HashMap<>();
		byte[] daten = bytes(vorlage);
		// Each pass parses the bytes written by the previous one, so stage 2 works on the output
		// of stage 1.
		for (int stage = 1; stage <= 2; stage++) {
			try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(daten))) {
				// "Test" becomes the prefix of the error keys. The loader returns bytes only for
				// kopf and null for any other name.
				fehler.putAll(new DocumentProcessor(doc, "Test", false, globals, null, name -> name.equals("kopf") ? bytes(kopf) : null, null, stage)
						.processDocumentElements(null));
				daten = bytes(doc);
			}
		}

		try (XWPFWordExtractor text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(daten)))) {
			// Values come out with a decimal comma: 0.00 gives 1,50 and 2,00, while the
			// unformatted table cells show 1,5 and 2. The tag paragraphs leave no lines, and the
			// unknown tag leaves "Fehler:" empty.
			assertEquals("Kopf 12.12.2026\nMandant 001 Mandant 001\nA1: 1,50\nA2: 2,00\nzwei\nohne Flag\nFehler:\nNr\tMenge\nA1\t1,5\nA2\t2",
					text.getText().trim());
		}
		// Exactly one error key comes out over both stages. putAll merges a key that is reported
		// again.
		assertEquals(List.of("Test: {{UNBEKANNT.feld}}"), List.copyOf(fehler.keySet()));
	}

	/** Ein Seitenverweis in einem Run ohne Eigenschaften wird zu Feld-Runs, ohne Runs in Runs */
	@Test
	void seitenverweisOhneRunEigenschaften() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		absatz(doc, "siehe Seite {{SEITE k1}}.");
		// Stage 2 runs alone here, with no globals and no loader.
		new DocumentProcessor(doc, "Test", false, null, null, null, null, 2).processDocumentElements(null);
		String xml = doc.getParagraphs().get(0).getCTP().xmlText();
		assertTrue(xml.contains("PAGEREF k1"), xml);
		// No child node of any run in the paragraph may itself be a w:r run element.
		for (org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR r : doc.getParagraphs().get(0).getCTP().getRList())
			for (int i = 0; i < r.getDomNode().getChildNodes().getLength(); i++)
				assertNotEquals("r", r.getDomNode().getChildNodes().item(i).getLocalName(), xml);
	}

	/** Ein mehrzeiliger Wert wird im Run zu Text, Umbruch und Text, nicht in den Text geschachtelt */
	@Test
	void mehrzeiligerWert() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		absatz(doc, "{{B}}");
		// The value contains a newline.
		new DocumentProcessor(doc, "Test", false, Map.of("B", "Zeile 1\nZeile 2"), null, null, null, 2).processDocumentElements(null);
		try (XWPFWordExtractor text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(bytes(doc))))) {
			// The extractor must read the break in the run back as a newline between the two
			// lines.
			assertEquals("Zeile 1\nZeile 2", text.getText().trim());
		}
	}

	/**
	 * Each call adds a new paragraph with exactly one run.
	 */
	private static void absatz(XWPFDocument doc, String text) {
		doc.createParagraph().createRun().setText(text);
	}

	/**
	 * Wraps any write failure unchecked, so the method can be used inside the loader lambda of
	 * vorlageAusfuellen.
	 */
	private static byte[] bytes(XWPFDocument doc) {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			doc.write(bos);
			return bos.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
