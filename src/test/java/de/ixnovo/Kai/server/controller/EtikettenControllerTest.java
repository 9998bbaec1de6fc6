/*
 * Tests label types, layouts and positions through the etiketten endpoints. A type is saved as
 * plain JSON. A layout is saved together with its positions as a multipart request of two
 * compressed JSON parts. The lists are then read back per bid and filtered by countA4. The second
 * test checks the exact messages with which the server rejects a formula syntax error and two
 * positions at the same coordinates. typ, layout and position build the JSON bodies for
 * Buchungskreis 0000 of the given Mandant.
 */
package de.ixnovo.Kai.server.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;

import de.ixnovo.Kai.server.RestTestBase;

import org.junit.jupiter.api.Test;

/**
 * R5: Etikettentypen, -layouts und -positionen über /api/etiketten; Prüfung der Positionen.
 */
class EtikettenControllerTest extends RestTestBase {

	@Test
	void labelTypeLayoutAndPositionsAreManaged() throws Exception {
		long bid = mandant("E01");
		// The returned id becomes etid for the delete at the end.
		long etid = call(postJson("/api/etiketten/saveEtikettenTyp", typ("E01"))).get("id").asLong();
		// Both positions use xpos 10 but differ in ypos (10 and 60), so they do not collide as
		// they do in the second test.
		long elid = call(multipart("/api/etiketten/saveEtikettenLayout", "etiLay", compressed(layout("E01")),
				"etiPosList", compressed("[" + position("E01", 10, "@BARCODE") + "," + position("E01", 60, "@KOPF") + "]"))).get("id").asLong();

		// ein neuer Mandant bringt die Standard-Etiketten mit; gezählt wird nur der Typ A4
		assertEquals(1, countA4(call(get("/api/etiketten/getAllEtikettenLayouts").param("bid", "" + bid).param("mode", "INVENTAR"))));
		// The saved layout has invetikett true and raumetikett false, and the test expects it to
		// be counted under INVENTAR but not under STANDORT.
		assertEquals(0, countA4(call(get("/api/etiketten/getAllEtikettenLayouts").param("bid", "" + bid).param("mode", "STANDORT"))));
		// The two A4 positions are the @BARCODE and @KOPF entries saved with the layout.
		assertEquals(2, countA4(call(get("/api/etiketten/getAllEtikettenPositionen").param("bid", "" + bid))));

		// The following count of zero shows that deleting the layout also removes its positions.
		call(delete("/api/etiketten/deleteEtikettenLayout").param("elid", "" + elid));
		assertEquals(0, countA4(call(get("/api/etiketten/getAllEtikettenPositionen").param("bid", "" + bid))));
		// With includeChildren true the type can be deleted, and afterwards mode ALL lists no A4
		// type for this bid.
		call(delete("/api/etiketten/deleteEtikettenTyp").param("etid", "" + etid).param("includeChildren", "true"));
		assertEquals(0, countA4(call(get("/api/etiketten/getAllEtikettenTypen").param("bid", "" + bid).param("mode", "ALL"))));
	}

	@Test
	void positionsAreChecked() throws Exception {
		mandant("E02");
		call(postJson("/api/etiketten/saveEtikettenTyp", typ("E02")));
		// "WERT(" has five characters, so position 6 is just past its end, where the parser still
		// expects an expression.
		assertEquals("Syntaxfehler in Formel \"WERT(\" an Position 6: Ausdruck erwartet.",
				error(multipart("/api/etiketten/saveEtikettenLayout", "etiLay", compressed(layout("E02")), "etiPosList", compressed("[" + position("E02", 10, "WERT(") + "]"))));
		// In "10/10", the first 10 is the xpos that position always uses and the second is the
		// ypos shared by the @KOPF and @FUSS entries.
		assertEquals("Position 10/10 existiert bereits.", error(multipart("/api/etiketten/saveEtikettenLayout", "etiLay", compressed(layout("E02")),
				"etiPosList", compressed("[" + position("E02", 10, "@KOPF") + "," + position("E02", 10, "@FUSS") + "]"))));
	}

	/**
	 * Counts the list elements whose etityp text equals A4; an element without etityp throws a
	 * NullPointerException.
	 */
	private static long countA4(JsonNode list) {
		long n = 0;
		for (JsonNode e : list)
			n += e.get("etityp").asText().equals("A4") ? 1 : 0;
		return n;
	}

	/**
	 * The mandant is concatenated into the JSON without escaping, so it must not contain quotes or
	 * backslashes.
	 */
	private static String typ(String mandant) {
		return "{\"mandant\":\"" + mandant + "\",\"buckr\":\"0000\",\"etityp\":\"A4\",\"bezeichnung\":\"A4 3x8\",\"papierbreite\":2100,\"papierhoehe\":2970,"
				+ "\"papierausrichtung\":\"H\",\"papierrandoben\":100,\"papierrandunten\":100,\"papierrandlinks\":50,\"papierrandrechts\":50,"
				+ "\"anzahlspalten\":3,\"anzahlzeilen\":8,\"veraenderbar\":true}";
	}

	private static String layout(String mandant) {
		return "{\"mandant\":\"" + mandant + "\",\"buckr\":\"0000\",\"etityp\":\"A4\",\"etilay\":\"INV\",\"bezeichnung\":\"Inventar\",\"invetikett\":true,"
				+ "\"anlagenetikett\":false,\"raumetikett\":false,\"veraenderbar\":true,\"ordner\":\"\",\"dateiname\":\"\",\"dateiendung\":\"\"}";
	}

	/**
	 * Only ypos and formel vary and xpos is always 10; formel is inserted without escaping, so a
	 * formula with a quote would break the request body.
	 */
	private static String position(String mandant, int ypos, String formel) {
		return "{\"mandant\":\"" + mandant + "\",\"buckr\":\"0000\",\"etityp\":\"A4\",\"etilay\":\"INV\",\"xpos\":10,\"ypos\":" + ypos
				+ ",\"breite\":500,\"ausrichtung\":0,\"schrift\":\"Arial\",\"groesse\":10,\"fett\":false,\"kursiv\":false,\"unterstrichen\":false,\"formel\":\"" + formel + "\"}";
	}
}
