/*
 * Runs create, change and delete of master data through the mengeneinheiten, standorte and
 * tabellen endpoints, each test in its own Mandant. Records are posted as JSON, changes reuse the
 * returned id, and results are read back through the getAll lists. einheit scans the unit list for
 * one unit code.
 */
package de.ixnovo.Kai.server.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import de.ixnovo.Kai.server.RestTestBase;

import org.junit.jupiter.api.Test;

/**
 * R3: Stammdaten über ihre Controller (Anlegen/Ändern/Löschen gehen durch das Old-Kai):
 * Mengeneinheiten, Standorte 1-3, Tabellen.
 */
class StammdatenControllerTest extends RestTestBase {

	@Test
	void unitsAreCreatedChangedAndDeleted() throws Exception {
		long bid = mandant("S01");
		long id = call(postJson("/api/mengeneinheiten/saveMengenEinheit", "{\"mandant\":\"S01\",\"buckr\":\"0000\",\"einheit\":\"KG\",\"bezeichnung\":\"Kilo\"}")).get("id").asLong();
		// The same id and unit code with a new bezeichnung updates the record instead of adding a
		// second KG.
		call(postJson("/api/mengeneinheiten/saveMengenEinheit", "{\"id\":" + id + ",\"mandant\":\"S01\",\"buckr\":\"0000\",\"einheit\":\"KG\",\"bezeichnung\":\"Kilogramm\"}"));
		assertEquals("Kilogramm", einheit(bid, "KG"));
		call(delete("/api/mengeneinheiten/deleteMengenEinheit").param("meid", "" + id));
		// einheit returns null once KG is no longer listed for this bid.
		assertNull(einheit(bid, "KG"));
	}

	@Test
	void locationsAreDeletedWithTheirChildren() throws Exception {
		long bid = mandant("S02");
		// The three levels are linked by codes: E1 belongs to G1, and R1 to G1/E1.
		call(postJson("/api/standorte/saveStandort1", "{\"mandant\":\"S02\",\"buckr\":\"0000\",\"standort1\":\"G1\",\"bezeichnung\":\"Haus\"}"));
		call(postJson("/api/standorte/saveStandort2", "{\"mandant\":\"S02\",\"buckr\":\"0000\",\"standort1\":\"G1\",\"standort2\":\"E1\",\"bezeichnung\":\"EG\"}"));
		call(postJson("/api/standorte/saveStandort3", "{\"mandant\":\"S02\",\"buckr\":\"0000\",\"standort1\":\"G1\",\"standort2\":\"E1\",\"standort3\":\"R1\",\"bezeichnung\":\"Raum\"}"));
		// get(0) relies on R1 being the first level-3 entry for this new bid.
		assertEquals("Raum", call(get("/api/standorte/getAllStandorte3").param("bid", "" + bid)).get(0).get("bezeichnung").asText());

		long g1 = call(get("/api/standorte/getAllStandorte1").param("bid", "" + bid)).get(0).get("id").asLong();
		// ohne includeChildren verhindern Etage und Raum das Löschen
		assertTrue(error(delete("/api/standorte/deleteStandort1").param("s1id", "" + g1).param("includeChildren", "false")).contains("untergeordnete"));
		// With includeChildren true the call returns true, and the level-3 list shows that the
		// room went as well.
		assertTrue(call(delete("/api/standorte/deleteStandort1").param("s1id", "" + g1).param("includeChildren", "true")).asBoolean());
		assertEquals(0, call(get("/api/standorte/getAllStandorte3").param("bid", "" + bid)).size());
	}

	@Test
	void tablesAnswerWhetherInfoDefsExist() throws Exception {
		long bid = mandant("S03");
		call(postJson("/api/tabellen/saveTabelle", "{\"mandant\":\"S03\",\"buckr\":\"0000\",\"key1\":\"KST\",\"daten\":\"Kostenstellen\"}"));
		// One known key among the xKeys is enough for true: XYZ alone gives false, and XYZ with
		// KST gives true.
		assertTrue(call(get("/api/tabellen/hasInfoDefs").param("bid", "" + bid).param("xKeys", "XYZ", "KST")).asBoolean());
		assertFalse(call(get("/api/tabellen/hasInfoDefs").param("bid", "" + bid).param("xKeys", "XYZ")).asBoolean());
	}

	/**
	 * Linear search of the unit list for this bid; returns the first matching unit's bezeichnung,
	 * or null if there is none.
	 */
	private String einheit(long bid, String einheit) throws Exception {
		for (var me : call(get("/api/mengeneinheiten/getAllMengeneinheiten").param("bid", "" + bid)))
			if (me.get("einheit").asText().equals(einheit))
				return me.get("bezeichnung").asText();
		return null;
	}
}
