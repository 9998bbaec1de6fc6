/*
 * Drives the inventory REST endpoints through MockMvc and checks their answers against the data
 * the tests create. Each test first sets up its own mandant (I01 to I05) with mandant(), whose
 * returned id is used as bid. Inventories and change sets travel as compressed JSON in multipart
 * form fields. List endpoints answer with JSON arrays whose bez or value fields are collected in
 * order by small helpers. Paging always passes the id of the last row of one page as tokenid to
 * fetch the next.
 */
package de.ixnovo.Kai.server.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;

import de.ixnovo.Kai.server.RestTestBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/**
 * R2: Inventargüter über /api/inventare: Speichern (Old-Kai INVPUT), Blättern mit Token, Zählen,
 * Foto, Bewegungen, Stapel, Sammeländerung, Löschen.
 */
class InventarControllerTest extends RestTestBase {

	@Test
	void inventoriesAreSavedPagedAndDeleted() throws Exception {
		mandant("I01");
		// A 2x2 RGB image encoded as PNG gives a small valid photo whose bytes can be compared
		// after the round trip.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] foto = png.toByteArray();
		// Only the first inventory, Stuhl, gets a photo; it is read back later through
		// seite1.get(1), which is Stuhl.
		call(multipart("/api/inventare/saveInventar", "inventar", compressed(inventar("I01", "100001", "Stuhl")))
				.file(new MockMultipartFile("foto", "foto.png", "image/png", foto)));
		call(multipart("/api/inventare/saveInventar", "inventar", compressed(inventar("I01", "100002", "Tisch"))));
		// The id of Schrank is kept for the delete at the end.
		long schrank = call(multipart("/api/inventare/saveInventar", "inventar", compressed(inventar("I01", "100003", "Schrank")))).get("id").asLong();

		// Keyset-Paging nach Bezeichnung absteigend: Tisch, Stuhl | Schrank
		JsonNode seite1 = call(get("/api/inventare/getInventare").param("mandant", "I01").param("buckr", "0000")
				.param("order", "bezeichnung desc").param("limit", "2"));
		assertEquals(List.of("Tisch", "Stuhl"), bez(seite1));
		// The token is the id of Stuhl, the last row of page one, so page two continues after it
		// with Schrank only.
		JsonNode seite2 = call(get("/api/inventare/getInventare").param("mandant", "I01").param("buckr", "0000")
				.param("order", "bezeichnung desc").param("limit", "2").param("tokenid", seite1.get(1).get("id").asText()));
		assertEquals(List.of("Schrank"), bez(seite2));
		// alle drei mit gleichem (leerem) Haupttyp: geblättert wird nach der id, keiner fehlt
		JsonNode typ1 = call(get("/api/inventare/getInventare").param("mandant", "I01").param("buckr", "0000")
				.param("order", "haupttyp").param("limit", "2"));
		JsonNode typ2 = call(get("/api/inventare/getInventare").param("mandant", "I01").param("buckr", "0000")
				.param("order", "haupttyp").param("limit", "2").param("tokenid", typ1.get(1).get("id").asText()));
		List<String> alle = bez(typ1);
		alle.addAll(bez(typ2));
		// With equal sort keys the order falls back to the id, which here is creation order, so
		// the pages split 2 plus 1 with no row repeated or lost.
		assertEquals(List.of("Stuhl", "Tisch", "Schrank"), alle);
		assertEquals(3, call(get("/api/inventare/getInventarCount").param("mandant", "I01").param("buckr", "0000")).asInt());
		// the server's own where text is not taken from the request
		assertEquals(3, call(get("/api/inventare/getInventarCount").param("mandant", "I01").param("buckr", "0000")
				.param("sqlWhere", " and i.bezeichnung='Stuhl'")).asInt());

		// The photo endpoint answers with raw bytes rather than JSON, so it is called through mvc
		// directly as admin instead of through call.
		byte[] gelesen = mvc.perform(as(admin, get("/api/inventare/getInventarFoto").param("id", seite1.get(1).get("id").asText())))
				.andReturn().getResponse().getContentAsByteArray();
		assertArrayEquals(foto, gelesen);

		// After deleting Schrank the count drops from 3 to 2.
		call(delete("/api/inventare/deleteInventare").param("invIds", String.valueOf(schrank)));
		assertEquals(2, call(get("/api/inventare/getInventarCount").param("mandant", "I01").param("buckr", "0000")).asInt());
	}

	@Test
	void movementsArePagedNewestFirst() throws Exception {
		mandant("I02");
		// Rubrik ZUG is created with bewegung true; its id serves as rid for all movement queries
		// below.
		long rid = call(postJson("/api/rubriken/saveRubrik",
				"{\"mandant\":\"I02\",\"buckr\":\"0000\",\"rubrik\":\"ZUG\",\"bezeichnung\":\"Zugang\",\"pos\":1,\"bewegung\":true,\"aenderbar\":true,\"fsichtbar\":\"\"}")).get("id").asLong();
		// Three new movements with the values 10, 20 and 30, sent in that order.
		String beweg = "[" + bewegung(1, "10") + "," + bewegung(2, "20") + "," + bewegung(3, "30") + "]";
		// The movements travel in the beweg field of the same multipart request that saves the
		// inventory.
		long inv = call(multipart("/api/inventare/saveInventar", "inventar", compressed(inventar("I02", "200001", "Regal")), "beweg", compressed(beweg))).get("id").asLong();

		// Newest first: the last value sent, 30, leads the first page of two.
		JsonNode seite1 = call(get("/api/inventare/getBewegungen").param("invid", "" + inv).param("rid", "" + rid).param("limit", "2"));
		assertEquals(List.of("30", "20"), values(seite1));
		// The token is the id of the movement with value 20, so only 10 remains.
		JsonNode seite2 = call(get("/api/inventare/getBewegungen").param("invid", "" + inv).param("rid", "" + rid).param("limit", "2")
				.param("tokenid", seite1.get(1).get("id").asText()));
		assertEquals(List.of("10"), values(seite2));
		assertEquals(3, call(get("/api/inventare/getBewegungCount").param("invid", "" + inv).param("rid", "" + rid)).asInt());
	}

	@Test
	void bulkChangeChangesNothingWhenOneItemFails() throws Exception {
		long bid = mandant("I03");
		long inv = call(multipart("/api/inventare/saveInventar", "inventar", compressed(inventar("I03", "300001", "Lampe")))).get("id").asLong();
		call(postJson("/api/standorte/saveStandort1", "{\"mandant\":\"I03\",\"buckr\":\"0000\",\"standort1\":\"G9\",\"bezeichnung\":\"Halle\"}"));
		// In the fresh mandant, G9 is the only Standort1, so index 0 is its id.
		long g9 = call(get("/api/standorte/getAllStandorte1").param("bid", "" + bid)).get(0).get("id").asLong();

		// ein unbekanntes Inventargut: geprüft wird alles, geändert nichts
		JsonNode result = call(multipart("/api/inventare/sammelAenderung", "id", "" + bid,
				"sammelAenderung", compressed("{\"standort1id\":" + g9 + "}"), "invnumlist", compressed("[" + inv + ",999999]")));
		// The first result entry carries the error text in historycomment.
		assertEquals("Inventar nicht gefunden.", result.get(0).get("historycomment").asText());
		// The valid inventory still has an empty Standort1, showing that the change was not
		// applied to it either.
		assertEquals("", standort1(inv));

		// The same change, without the unknown id, now takes effect.
		call(multipart("/api/inventare/sammelAenderung", "id", "" + bid, "sammelAenderung", compressed("{\"standort1id\":" + g9 + "}"), "invnumlist", compressed("[" + inv + "]")));
		assertEquals("G9", standort1(inv));
	}

	@Test
	void stackHoldsTheChosenInventories() throws Exception {
		long bid = mandant("I04");
		call(multipart("/api/inventare/saveInventar", "inventar", compressed(inventar("I04", "400001", "Drucker"))));
		call(multipart("/api/inventare/saveInventar", "inventar", compressed(inventar("I04", "400002", "Scanner"))));
		// Stapel entries are addressed by inventory number rather than by id, and by bid for the
		// mandant.
		call(postJson("/api/inventare/addToStapel", "{\"id\":" + bid + ",\"invnumlist\":[\"400001\",\"400002\"]}"));
		call(delete("/api/inventare/removeFromStapel").param("id", "" + bid).param("invnumlist", "400001"));
		// stapel=true limits the list to inventories in the stack, which after the removal leaves
		// only Scanner.
		JsonNode imStapel = call(get("/api/inventare/getInventare").param("mandant", "I04").param("buckr", "0000")
				.param("order", "nummer").param("limit", "10").param("stapel", "true"));
		assertEquals(List.of("Scanner"), bez(imStapel));
	}

	@Test
	void checkRefusesUnknownMasterData() throws Exception {
		mandant("I05");
		// The replace only works because inventar() writes exactly "standort1":""; if that JSON
		// text changed, the row would stay valid and the check would not refuse it.
		String inv = inventar("I05", "500001", "Monitor").replace("\"standort1\":\"\"", "\"standort1\":\"XX\"");
		assertEquals("Standort XX nicht vorhanden.", error(postJson("/api/inventare/checkInventar", inv)));
	}

	/**
	 * Hard-wired to mandant I03 and the first ten inventories by number, which fits only the
	 * bulk-change test; throws AssertionError carrying the id when it is not in the list.
	 */
	private String standort1(long id) throws Exception {
		JsonNode list = call(get("/api/inventare/getInventare").param("mandant", "I03").param("buckr", "0000").param("order", "nummer").param("limit", "10"));
		for (JsonNode i : list)
			if (i.get("id").asLong() == id)
				return i.get("standort1").asText();
		throw new AssertionError(id);
	}

	/**
	 * Minimal inventory JSON for Buchungskreis 0000, with quantity 1 in STK and an empty
	 * Standort1; the list helpers read bez back.
	 */
	private static String inventar(String mandant, String nummer, String bez) {
		return "{\"mandant\":\"" + mandant + "\",\"buckr\":\"0000\",\"nummer\":\"" + nummer + "\",\"bez\":\"" + bez
				+ "\",\"standort1\":\"\",\"menge\":1,\"einheit\":\"STK\",\"noaanlbu\":true}";
	}

	/** neue Bewegung (temporäre lfdnr ab Const.BASE_TEMPID) mit einem Wert */
	private static String bewegung(int n, String wert) {
		// For n = 1 the lfdnr is 9000000000000001, so each movement in one request has a distinct
		// temporary number.
		return "{\"rubrik\":\"ZUG\",\"lfdnr\":" + (9000000000000000L + n) + ",\"name\":\"WERT\",\"value\":\"" + wert + "\"}";
	}

	/**
	 * Collects bez in response order, so assertions on the list also check the sort order.
	 */
	private static List<String> bez(JsonNode list) {
		List<String> result = new ArrayList<>();
		list.forEach(i -> result.add(i.get("bez").asText()));
		return result;
	}

	/**
	 * Like bez but for the value field of movements.
	 */
	private static List<String> values(JsonNode list) {
		List<String> result = new ArrayList<>();
		list.forEach(i -> result.add(i.get("value").asText()));
		return result;
	}
}
