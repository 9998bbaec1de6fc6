/*
 * Moves a maintenance package from one Mandant to another through the wartungspakete endpoints.
 * wartungspaket supplies the package record of W01, which is sent back as a JSON request parameter
 * to download the zip. The bytes are then uploaded with W02's bid, listed by W02's mid and deleted
 * with the record that the upload returned.
 */
package de.ixnovo.Kai.server.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;

import de.ixnovo.Kai.server.RestTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/**
 * R8: Wartungspakete über /api/wartungspakete: das Paket eines Mandanten (Export-Job) wird
 * aufgelistet, heruntergeladen, bei einem anderen Mandanten hochgeladen und gelöscht.
 */
class WartungspaketControllerTest extends RestTestBase {

	@Test
	void packageIsListedDownloadedUploadedAndDeleted() throws Exception {
		mandant("W01");
		long ziel = mandant("W02");
		JsonNode paket = wartungspaket("W01");

		byte[] zip = download(get("/api/wartungspakete/downloadWartungspaket").param("wartungspaket", paket.toString())).getContentAsByteArray();
		// The number of downloaded bytes must equal the filesize stored in the package record.
		assertEquals(paket.get("filesize").asLong(), zip.length);

		JsonNode hochgeladen = call(multipart("/api/wartungspakete/uploadWartungspaket", "bid", "" + ziel)
				.file(new MockMultipartFile("file", "kopie.zip", "application/zip", zip)));
		// The uploaded package keeps W01 as its source Mandant and records W02 as the target.
		assertEquals("W01", hochgeladen.get("mandant").asText());
		assertEquals("W02", hochgeladen.get("targetMandant").asText());
		long w02 = mandantId("W02");
		// The list is read by the target's mid, so the single entry is the upload.
		assertEquals(1, call(get("/api/wartungspakete/getAllWartungspakete").param("mid", "" + w02)).size());

		// The delete gets the record from the upload, so the copy at W02 is removed.
		call(delete("/api/wartungspakete/deleteWartungspaket").param("wartungspaket", hochgeladen.toString()));
		assertEquals(0, call(get("/api/wartungspakete/getAllWartungspakete").param("mid", "" + w02)).size());
	}
}
