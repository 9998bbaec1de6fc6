/*
 * Integration test of the Api client against the server that RestTestBase starts, reached over
 * HTTP with connection properties holding the URL and the admin credentials. It first checks the
 * field lists, creating a type, a rubric and two free fields through JSON posts before reading the
 * per-type list. It then runs one inventory item through create, update, query, delete and read.
 * Finally it creates an org unit and confirms it through the server's own services. Api calls
 * collect their errors in the shared messages map, and the asserts inspect that map.
 */
package de.ixnovo.Kai.api;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.RestTestBase;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Die Api gegen den Server: Inventar anlegen, lesen, ändern, suchen, löschen, Feldliste,
 * Organisationseinheit anlegen.
 */
class ApiTest extends RestTestBase {

	@Autowired
	ServiceProvider serviceProvider;

	@Test
	void t3InventarUndOrgeinheit() throws Exception {
		Properties con = new Properties();
		con.setProperty("Connection", "http");
		con.setProperty("ServletUrl", "http://localhost:" + port);
		con.setProperty("Kai_userID", "ADMIN");
		con.setProperty("Kai_passwd", "admin");
		Api api = new Api();
		Map<String, Throwable> messages = new LinkedHashMap<>();

		// Keys with an @ prefix name base data fields.
		assertTrue(api.getGrunddatenFeldListe(con, "001", "0000", messages).containsKey("@BEZ"));
		// Freifelder eines Typs: je Freifeld ein DTD mit seinem Namen
		mandant("T3F");
		// Tenant T3F gets a main type, a rubric and two free fields so that getFreifeldListe has
		// entries to return.
		call(postJson("/api/typen/saveHaupttyp", "{\"mandant\":\"T3F\",\"buckr\":\"0000\",\"haupttyp\":\"APT\",\"bezeichnung\":\"Api\"}"));
		call(postJson("/api/rubriken/saveRubrik", "{\"mandant\":\"T3F\",\"buckr\":\"0000\",\"rubrik\":\"TECH\",\"bezeichnung\":\"Technik\",\"pos\":1,\"bewegung\":false,\"aenderbar\":true,\"fsichtbar\":\"\"}"));
		for (String name : new String[] { "HERST", "SERIE" })
			call(postJson("/api/freifelder/saveFreifeldDef", "{\"mandant\":\"T3F\",\"buckr\":\"0000\",\"haupttyp\":\"APT\",\"untertyp\":\"\",\"name\":\"" + name
					+ "\",\"bezeichnung\":\"" + name + "\",\"datatyp\":\"Text\",\"len\":20,\"rubrik\":\"TECH\",\"pos\":1,\"kategorie\":\"Eingabe\"}"));
		Map<String, String> freifelder = api.getFreifeldListe(con, "T3F", "0000", "APT", "", messages);
		// Free fields come back keyed by their name with a # prefix, and each value is an XML
		// field definition carrying the name, Java class and length of the saved definition.
		assertEquals(Set.of("#HERST", "#SERIE"), freifelder.keySet(), messages.toString());
		assertTrue(freifelder.get("#SERIE").contains("<feld name=\"SERIE\" class=\"java.lang.String\" length=\"20\""), freifelder.get("#SERIE"));
		// The map is mutable because the update step below overwrites @BEZ.
		Map<String, String> inv = new HashMap<>(Map.of("@MANDANT", "001", "@BUCKR", "0000", "@INVNUM", "0000004711", "@BEZ", "Api-Test"));
		// Returned field values may carry padding, hence the trim.
		assertEquals("Api-Test", api.createInventar(con, inv, messages).get("@BEZ").trim());
		inv.put("@BEZ", "Api-Test geändert");
		assertEquals("Api-Test geändert", api.updateInventar(con, inv, messages).get("@BEZ").trim());
		assertTrue(api.queryInventar(con, "001", "0000", Map.of("@INVNUM", "0000004711"), new Object[1], messages).containsKey("0000004711"));
		api.deleteInventar(con, "001", "0000", "0000004711", messages);
		// Reading the deleted number is expected to return null.
		assertNull(api.getInventar(con, "001", "0000", "0000004711", messages));
		assertEquals(1, messages.values().stream().filter(t -> t != null).count(), messages.toString()); // Fehler nur: nicht vorhanden

		// The result of createOrgeinheit is not checked; the org unit is looked up instead through
		// the server-side services after a fresh admin login.
		api.createOrgeinheit(con, new HashMap<>(Map.of("@MANDANT", "001", "@BUCKR", "0000", "@ORGEINH", "APIOE", "@BEZ", "Api")), messages);
		User user = serviceProvider.getUserService().login("", "ADMIN", de.ixnovo.Basics.B2Utils.encryptAES("admin"), false);
		assertTrue(serviceProvider.getOrgEinheitService().getAllOrgeinheiten(user, serviceProvider.getMandantenService().getBuchungskreis(user, "001", "0000"), true)
				.stream().map(OrgEinheit::getOrgeinheit).anyMatch("APIOE"::equals));
	}
}
