/*
 * Runs Mandant-level batch jobs through the batch endpoints. It copies a Mandant and deletes the
 * copy with startPrintJob2, and it imports one Mandant's maintenance package into another with
 * startWartungspaketImportJob. Each test saves one inventory record and then counts records per
 * Mandant to see what the job moved. Job parameters travel as a compressed JSON array of name and
 * value pairs.
 */
package de.ixnovo.Kai.server.services.batchService;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;

import de.ixnovo.Kai.server.RestTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Mandant kopieren und löschen (mandantCopyJob, mandantDeleteJob über startPrintJob2),
 * Wartungspaket einspielen (wartungspaketImportJob), auch in einen anderen Mandanten.
 */
class MandantJobsTest extends RestTestBase {

	@Test
	void mandantIsCopiedAndDeleted() throws Exception {
		long bid = mandant("K01");
		call(multipart("/api/inventare/saveInventar", "inventar", compressed(inventar("K01", "700001"))));
		// svid holds the source Mandant's id; the target gets code K02 and the bezeichnung Kopie.
		String copy = "[[\"svid\"," + mandantId("K01") + "],[\"targetMandant\",\"K02\"],[\"targetBezeichnung\",\"Kopie\"],"
				+ "[\"deleteAnlbuVerbindung\",true],[\"copyFlags\",[0,1,2,3,4,5,6,7]]]";
		assertEquals("COMPLETED", awaitJob("K01", call(get("/api/batch/startPrintJob2").param("jobname", "mandantCopyJob").param("guid", "k")
				.param("bid", "" + bid).param("params", compressed(copy)))).get("exitcode").asText());
		// One record in K02 is the single inventory item that was copied from K01.
		assertEquals(1, call(get("/api/inventare/getInventarCount").param("mandant", "K02").param("buckr", "0000")).asInt());

		// The delete job gets the copy's id as svid, so only K02 is removed.
		awaitJob("K01", call(get("/api/batch/startPrintJob2").param("jobname", "mandantDeleteJob").param("guid", "k")
				.param("bid", "" + bid).param("params", compressed("[[\"svid\"," + mandantId("K02") + "]]"))));
		assertNull(mandantNode("K02"));
	}

	@Test
	void packageOfOneMandantIsImportedIntoAnother() throws Exception {
		mandant("K03");
		call(multipart("/api/inventare/saveInventar", "inventar", compressed(inventar("K03", "800001"))));
		JsonNode paket = wartungspaket("K03");
		byte[] zip = download(get("/api/wartungspakete/downloadWartungspaket").param("wartungspaket", paket.toString())).getContentAsByteArray();

		// hochgeladen beim Zielmandanten, eingespielt mit neuen technischen Schlüsseln
		long ziel = mandant("K04");
		JsonNode imZiel = call(multipart("/api/wartungspakete/uploadWartungspaket", "bid", "" + ziel)
				.file(new MockMultipartFile("file", "k03.zip", "application/zip", zip)));
		// The import runs on the record returned by the upload at K04, not on the package of K03.
		JsonNode job = awaitJob("K04", call(get("/api/batch/startWartungspaketImportJob").param("guid", "k").param("wartungspaket", imZiel.toString())));
		// exitmessage serves as the failure text, so a failed import shows its reason.
		assertEquals("COMPLETED", job.get("exitcode").asText(), job.get("exitmessage").asText());
		// Both counts are one: the import adds the item to K04 and leaves K03's item in place.
		assertEquals(1, call(get("/api/inventare/getInventarCount").param("mandant", "K04").param("buckr", "0000")).asInt());
		assertEquals(1, call(get("/api/inventare/getInventarCount").param("mandant", "K03").param("buckr", "0000")).asInt());
	}

	/**
	 * Builds an inventory record with quantity 1 in unit STK for Buchungskreis 0000; the number is
	 * set per test so the two tests use different numbers.
	 */
	private static String inventar(String mandant, String nummer) {
		return "{\"mandant\":\"" + mandant + "\",\"buckr\":\"0000\",\"nummer\":\"" + nummer + "\",\"bez\":\"Kopiergut\",\"menge\":1,\"einheit\":\"STK\",\"noaanlbu\":true}";
	}
}
