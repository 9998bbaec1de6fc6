/*
 * Drives the batch endpoints end to end through the shared REST test base. Each test creates its
 * own Mandant and starts a job by GET with a job name, a guid and the bid that mandant returned.
 * It waits for the job with awaitJob and then checks the finished job record, its downloadable
 * result, or the job list after a delete or purge. jobParams turns a returned job JSON back into
 * request parameters, and sheet reads one cell of a downloaded workbook.
 */
package de.ixnovo.Kai.server.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;

import de.ixnovo.Kai.server.RestTestBase;

import java.io.ByteArrayInputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * R7: Batch-Jobs über /api/batch: starten, auflisten, Ergebnis herunterladen, löschen, alte Jobs
 * entfernen; die Einstellungen des zeitgesteuerten Löschens.
 */
class BatchControllerTest extends RestTestBase {

	@Test
	void exportJobResultIsDownloadedAndDeleted() throws Exception {
		long bid = mandant("B01");
		JsonNode job = awaitJob("B01", call(get("/api/batch/startExportJob").param("jobname", "mengeneinheitExportJob").param("guid", "b01").param("bid", "" + bid)));
		// The exit code is checked before the result is fetched, so a failed job stops the test
		// here with its exit code rather than at the download.
		assertEquals("COMPLETED", job.get("exitcode").asText());

		// der Client gibt den BatchJob, wie er ihn erhalten hat, als Parameter zurück
		MockHttpServletResponse result = download(jobParams(get("/api/batch/getBatchJobResult"), job));
		assertTrue(result.getHeader("Content-Disposition").endsWith(".xlsx"));
		// sheet reads row index 1, column 0, so STK is expected in the first column of the row
		// after row 0.
		assertEquals("STK", sheet(result.getContentAsByteArray()));

		call(jobParams(delete("/api/batch/deleteBatchJob"), job));
		// The list is read for this test's own bid, so jobs that other tests leave in the shared
		// database do not change the count of zero.
		assertEquals(0, call(get("/api/batch/getBatchJobList").param("bid", "" + bid)).size());
	}

	@Test
	void purgeSettingsAreKeptAndOldJobsRemoved() throws Exception {
		long bid = mandant("B02");
		// maxAge is posted as the string "3" and read back as the number 3; the schedule is a
		// six-field cron expression with seconds first, here 02:00:00 every day.
		call(postJson("/api/batch/setJobSettings", "{\"maxAge\":\"3\",\"schedule\":\"0 0 2 * * *\"}"));
		JsonNode settings = call(get("/api/batch/getJobSettings"));
		assertEquals(3, settings.get("maxAge").asInt());
		assertEquals("0 0 2 * * *", settings.get("schedule").asText());

		awaitJob("B02", call(get("/api/batch/startExportJob").param("jobname", "rubrikExportJob").param("guid", "b02").param("bid", "" + bid)));
		// The one-second pause gives the finished job an age above zero before the purge with
		// maxage 0 runs.
		Thread.sleep(1000);
		// The purge request carries no bid, so it can also remove other tests' jobs; therefore the
		// count is only required to be at least one.
		assertTrue(call(get("/api/batch/purgeOldJobs").param("maxage", "0")).asInt() >= 1);
		assertEquals(0, call(get("/api/batch/getBatchJobList").param("bid", "" + bid)).size());
	}

	/** Ein Druck ohne ausgewählten Satz (kein svid) druckt alle Sätze, wie der Export */
	@Test
	void printJobWithoutSvidGivesPdf() throws Exception {
		long bid = mandant("B03");
		JsonNode job = awaitJob("B03", call(get("/api/batch/startPrintJob").param("jobname", "mengeneinheitPrintJob").param("guid", "b03").param("bid", "" + bid)));
		assertEquals("application/pdf", job.get("resulttype").asText(), job.toString());
	}

	/**
	 * Copies every non-null field of the job JSON into a request parameter with its text value;
	 * null fields are skipped because asText on a JSON null gives the text "null".
	 */
	private static MockHttpServletRequestBuilder jobParams(MockHttpServletRequestBuilder request, JsonNode job) {
		job.fields().forEachRemaining(f -> {
			if (!f.getValue().isNull())
				request.param(f.getKey(), f.getValue().asText());
		});
		return request;
	}

	/**
	 * Opens the bytes as an XLSX workbook and returns sheet 0, row 1, cell 0 as a string; a
	 * missing row gives a NullPointerException, and a non-text cell makes getStringCellValue
	 * throw.
	 */
	private static String sheet(byte[] xlsx) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			return wb.getSheetAt(0).getRow(1).getCell(0).getStringCellValue();
		}
	}
}
