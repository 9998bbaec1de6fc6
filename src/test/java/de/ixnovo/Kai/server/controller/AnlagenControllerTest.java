/*
 * Sets up a Mandant whose Buchungskreis 0000 uses a sap3 connection and a dialog tableau, then
 * creates, counts, lists and reads an asset through the Anlagen endpoints. It also checks that a
 * connection still set on a Buchungskreis cannot be deleted.
 */
package de.ixnovo.Kai.server.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import de.ixnovo.Kai.server.RestTestBase;

import org.junit.jupiter.api.Test;

/**
 * R6: Verbindung zur Anlagenbuchhaltung, Anlagen-Tableau und Anlagen über den Konnektor "sap3"
 * (das SAP-System dahinter ist die Attrappe in stubs/).
 */
class AnlagenControllerTest extends RestTestBase {

	@Test
	void assetsAreCreatedAndReadThroughTheConnection() throws Exception {
		long bid = anlbu("A01");
		assertTrue(call(get("/api/anlagen/getAnlBuMetaData").param("bid", "" + bid)).get("canDialogNeuanlage").asBoolean());

		// The new asset's key comes back as a plain JSON string.
		String key = call(post("/api/anlagen/createAnlage").param("bid", "" + bid)
				.param("anlage", compressed("{\"A01\":\"1000\",\"A04\":\"Testanlage R6\",\"A05\":\"EDV\"}"))).asText();
		assertFalse(key.isBlank());
		String suche = compressed("{\"A04\":\"Testanlage R6\"}");
		// The description is unique in a fresh Mandant, so the count is exactly 1.
		assertEquals(1, call(get("/api/anlagen/getAnlagenCount").param("bid", "" + bid).param("suchkriterium", suche)).asInt());
		JsonNode anlage = call(get("/api/anlagen/getAnlagen").param("bid", "" + bid).param("suchkriterium", suche).param("order", "A02").param("limit", "10")).get(0);
		// The primary key uses A01 and A03 as created, with A02 taken from the listed asset.
		JsonNode gelesen = call(get("/api/anlagen/getAnlage").param("bid", "" + bid)
				.param("pkey", compressed("{\"A01\":\"1000\",\"A02\":\"" + anlage.get("A02").asText() + "\",\"A03\":\"0000\"}")));
		// trim drops any padding the value may carry.
		assertEquals("EDV", gelesen.get("A05").asText().trim());
	}

	@Test
	void connectionInUseIsNotDeleted() throws Exception {
		anlbu("A02");
		long cid = 0;
		// anlbu creates one connection, so the loop ends with its id.
		for (JsonNode c : call(get("/api/connections/getAllConnections").param("bid", "" + buckrId("A02", "0000"))))
			cid = c.get("id").asLong();
		assertEquals("Verbindung SAP wird noch in mindestens einem Buchungskreis verwendet.", error(delete("/api/connections/deleteConnection").param("cid", "" + cid)));
	}

	/** Mandant mit Verbindung "SAP" (sap3), Dialog-Tableau und beidem am Buchungskreis 0000 */
	private long anlbu(String mandant) throws Exception {
		long bid = mandant(mandant);
		call(postJson("/api/connections/saveConnection", "{\"mandant\":\"" + mandant + "\",\"buckr\":\"0000\",\"name\":\"SAP\",\"bezeichnung\":\"SAP\","
				+ "\"applid\":\"sap3\",\"type\":\"Client\",\"url\":\"\",\"port\":0,\"timeout\":30,\"userid\":\"\",\"passwd\":\"\"}"));
		call(postJson("/api/anlagentableaus/saveAnlTab", "{\"mandant\":\"" + mandant + "\",\"buckr\":\"0000\",\"tabname\":\"DLG\",\"bezeichnung\":\"Dialog\","
				+ "\"applid\":\"sap3\",\"applmode\":\"Dialog\",\"version\":0}"));
		JsonNode buckr = null;
		for (JsonNode b : call(get("/api/mandanten/getAllBuchungskreise").param("mode", "3")))
			if (b.get("id").asLong() == bid)
				buckr = b;
		// The Buchungskreis JSON from the list is sent back with conname and dialogtab set by text
		// replacement, which works only while both are serialized as null.
		call(postJson("/api/mandanten/saveBuchungskreis", buckr.toString().replace("\"conname\":null", "\"conname\":\"SAP\"")
				.replace("\"dialogtab\":null", "\"dialogtab\":\"DLG\"")));
		return bid;
	}
}
