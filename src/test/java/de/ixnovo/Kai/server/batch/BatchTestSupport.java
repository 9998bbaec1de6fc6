/*
 * Starts batch jobs through BatchService as the REST layer does, waits for them through the
 * JobExplorer, and reads back the stored BatchJob and its result bytes. Further helpers build xlsx
 * import files in DIR, turn result workbooks and PDFs into text, and compress print parameters.
 * Each service helper logs the administrator in again through admin(), so no login state is kept
 * between calls.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.testsupport.KaiServerTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.beans.factory.annotation.Autowired;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Batch-Jobs so starten, wie es der BatchController tut (BatchService.create...Job mit dem
 * angemeldeten Benutzer), auf das Ende des asynchron gestarteten Jobs warten und sein Ergebnis
 * (den gespeicherten BatchJob und die Ergebnisdatei) lesen.
 */
abstract class BatchTestSupport extends KaiServerTestBase {

	@Autowired
	ServiceProvider sp;

	@Autowired
	JobExplorer jobExplorer;

	@Autowired
	ObjectMapper objectMapper;

	/** Der globale Administrator, angemeldet wie über /api/auth/login */
	User admin() throws Exception {
		// This is a new login on each call; the password goes through
		// Methods.convertWeb2KaiPassword first.
		return sp.getUserService().login("", "ADMIN", Methods.convertWeb2KaiPassword("admin"), false);
	}

	Buchungskreis buckr(String mandant, String buckr) throws Exception {
		return sp.getMandantenService().getBuchungskreis(admin(), mandant, buckr);
	}

	/** Wartet auf das Ende des Jobs und liefert den gespeicherten BatchJob (Exit-Code, Meldung, Ergebnistyp) */
	BatchJob warte(BatchJob gestartet) throws Exception {
		JobExecution je = jobExplorer.getJobExecution(gestartet.getJeid());
		// Polls up to 600 times every 100 ms, about a minute, because the execution may not be
		// stored yet (null) or may still lack an end time. After the limit it goes on with the
		// state it read last.
		for (int i = 0; i < 600 && (je == null || je.getEndTime() == null); i++) {
			Thread.sleep(100);
			je = jobExplorer.getJobExecution(gestartet.getJeid());
		}
		BatchJob bj = sp.getBatchService().getBatchJob(admin(), new BatchJob(je));
		// Falls back to a BatchJob built from the execution when the service returns none for it.
		return bj == null ? new BatchJob(je) : bj;
	}

	byte[] ergebnis(BatchJob bj) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sp.getBatchService().streamBatchJobResult(admin(), bj, out);
		return out.toByteArray();
	}

	/** Die Zeilen eines Arbeitsblatts des Ergebnisses, Zellen mit "|" verbunden */
	static List<String> zeilen(byte[] xlsx, String blatt) throws Exception {
		List<String> result = new ArrayList<>();
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			// A null sheet name takes the first sheet.
			Sheet sheet = blatt == null ? wb.getSheetAt(0) : wb.getSheet(blatt);
			DataFormatter df = new DataFormatter();
			for (Row row : sheet) {
				List<String> zellen = new ArrayList<>();
				// getLastCellNum is one past the last cell index, and missing cells become empty
				// strings, so cells in columns 0 and 2 give "a||c".
				for (int c = 0; c < row.getLastCellNum(); c++) {
					Cell cell = row.getCell(c);
					zellen.add(cell == null ? "" : df.formatCellValue(cell));
				}
				result.add(String.join("|", zellen));
			}
		}
		return result;
	}

	static String pdfText(byte[] pdf) throws Exception {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	/**
	 * Eine Import-Datei: Blatt -> Zeilen (Zellen mit "|" getrennt, erste Zeile = Überschriften;
	 * "~7" ist eine Zahl, true/false ein Wahrheitswert, sonst Text).
	 */
	static String importDatei(Object... blattUndZeilen) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = null;
			for (Object o : blattUndZeilen) {
				// A String[] fills the sheet named by the last String before it, so the arguments
				// must begin with a sheet name.
				if (o instanceof String[] zeilen) {
					for (String z : zeilen) {
						// Appending at the count of physical rows puts each line below the
						// previous one, and the first line becomes the header row.
						Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
						// The limit -1 keeps trailing empty fields, so "ZPG|||Druckgebäude" keeps
						// its text in column 3; empty fields create no cell.
						String[] werte = z.split("\\|", -1);
						for (int c = 0; c < werte.length; c++)
							if (werte[c].startsWith("~"))
								row.createCell(c).setCellValue(Double.parseDouble(werte[c].substring(1)));
							else if (werte[c].equals("true") || werte[c].equals("false"))
								row.createCell(c).setCellValue(Boolean.parseBoolean(werte[c]));
							else if (!werte[c].isEmpty())
								row.createCell(c).setCellValue(werte[c]);
					}
				} else {
					sheet = wb.createSheet((String) o);
				}
			}
			// The workbook is written to a temp file in DIR, and callers hand the returned path to
			// createImportJob.
			Path file = Files.createTempFile(DIR, "import", ".xlsx");
			try (var out = Files.newOutputStream(file)) {
				wb.write(out);
			}
			return file.toString();
		}
	}

	/** Der Job-Parameter "parameter" (startPrintJob2): komprimiertes JSON [[Schlüssel, Wert], ...] */
	String parameter(Object... schluesselWert) throws Exception {
		List<Object[]> paare = new ArrayList<>();
		// Pairs up neighbouring arguments, so ("a", 1, "b", true) becomes [["a",1],["b",true]]
		// before compression; an odd count fails at the last index.
		for (int i = 0; i < schluesselWert.length; i += 2)
			paare.add(new Object[] { schluesselWert[i], schluesselWert[i + 1] });
		return B2Utils.compress(objectMapper.writeValueAsString(paare));
	}
}
