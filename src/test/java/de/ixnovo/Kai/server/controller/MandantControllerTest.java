/*
 * Exercises Mandanten, Buchungskreise, the Mandant lock and user management over the mandanten and
 * users endpoints. Ordinary calls go through call, which the lock messages show to run as user
 * ADMIN. For refused actions the request is sent with another user's token through as, and the
 * message is read from the JSON that json returns. Users are saved as a multipart of compressed
 * user JSON and a permission list built by permission.
 */
package de.ixnovo.Kai.server.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;

import de.ixnovo.Kai.server.RestTestBase;

import org.junit.jupiter.api.Test;

/**
 * R4: Mandanten und Buchungskreise, Sperre des Mandanten; Benutzer mit Berechtigungen.
 */
class MandantControllerTest extends RestTestBase {

	@Test
	void mandantAndBuchungskreisAreManaged() throws Exception {
		mandant("M01");
		// saveMandant below changes an existing record, so it needs this id in its body.
		long mid = mandantId("M01");
		call(postJson("/api/mandanten/saveBuchungskreis", "{\"mandant\":\"M01\",\"buckr\":\"0001\",\"bezeichnung\":\"Werk\",\"noanlbu\":true,\"invnumformatclass\":\"de.ixnovo.Kai.formatter.GenericPattern10\"}"));
		// The body reuses the id and code and changes only bezeichnung.
		call(postJson("/api/mandanten/saveMandant", "{\"id\":" + mid + ",\"mandant\":\"M01\",\"bezeichnung\":\"Neu\"}"));
		assertEquals("Neu", mandantNode("M01").get("bezeichnung").asText());

		// setSperre with a sperrtext sets the lock and returns the Mandant; the same call without
		// sperrtext releases it and leaves sperrtext null.
		assertEquals("Inventur", call(multipart("/api/mandanten/setSperre", "mid", "" + mid, "sperrtext", "Inventur")).get("sperrtext").asText());
		assertTrue(call(multipart("/api/mandanten/setSperre", "mid", "" + mid)).get("sperrtext").isNull());

		// buckrId resolves the id of Buchungskreis 0001, which this test saved above.
		call(delete("/api/mandanten/deleteBuchungskreis").param("bid", "" + buckrId("M01", "0001")));
		call(delete("/api/mandanten/deleteMandant").param("mid", "" + mid).param("includeUserAndPerm", "true"));
		// mandantNode gives null once the Mandant no longer exists.
		assertNull(mandantNode("M01"));
	}

	@Test
	void usersAreSavedWithPermissionsAndDeleted() throws Exception {
		mandant("M02");
		String user = "{\"mandant\":\"M02\",\"userid\":\"MEIER\",\"name\":\"Meier\",\"passwd\":\"geheim1\",\"gesperrt\":false,\"faultylogin\":0}";
		// The permission gives p_online 3 and p_admin 0 for Buchungskreis 0000; the returned id is
		// used as uid for the reads and the delete.
		long uid = call(multipart("/api/users/saveUser", "user", compressed(user), "permList", compressed(permission("M02", "MEIER", 3, 0)))).get("id").asLong();
		assertEquals(3, call(get("/api/users/getPermissionsPerUser").param("uid", "" + uid)).get(0).get("p_online").asInt());
		assertTrue(login("M02", "MEIER", "geheim1").has("token"));

		// After deleteUser returns true, the same login gets the general message, which does not
		// say whether the user or the password was wrong.
		assertTrue(call(delete("/api/users/deleteUser").param("uid", "" + uid)).asBoolean());
		assertEquals("Benutzer \"M02/MEIER\" oder Passwort ungültig.", login("M02", "MEIER", "geheim1").get("message").asText());
	}

	@Test
	void onlyAdministratorsManageUsers() throws Exception {
		mandant("M03");
		String user = "{\"mandant\":\"M03\",\"userid\":\"OHNE\",\"name\":\"Ohne Admin\",\"passwd\":\"geheim1\",\"gesperrt\":false,\"faultylogin\":0}";
		// With p_admin 0 this user may log in but not manage users.
		call(multipart("/api/users/saveUser", "user", compressed(user), "permList", compressed(permission("M03", "OHNE", 2, 0))));
		String token = login("M03", "OHNE", "geheim1").get("token").asText();
		// uid 1 is not a user this test created; the assertion checks only the permission refusal.
		JsonNode refused = json(mvc.perform(as(token, delete("/api/users/deleteUser").param("uid", "1"))).andReturn());
		assertEquals("Keine Berechtigung zum Verwalten von Benutzern.", refused.get("message").asText());
	}

	@Test
	void lockedMandantStaysWithTheLockingUser() throws Exception {
		mandant("M04");
		long mid = mandantId("M04");
		String user = "{\"mandant\":\"M04\",\"userid\":\"MADMIN\",\"name\":\"Mandant-Admin\",\"passwd\":\"geheim1\",\"gesperrt\":false,\"faultylogin\":0}";
		// p_admin 1 makes this user an administrator of Mandant M04 only.
		call(multipart("/api/users/saveUser", "user", compressed(user), "permList", compressed(permission("M04", "MADMIN", 2, 1))));
		String mandantAdmin = login("M04", "MADMIN", "geheim1").get("token").asText();

		// The lock is set through call, so ADMIN holds it.
		call(multipart("/api/mandanten/setSperre", "mid", "" + mid, "sperrtext", "Jahresabschluss"));
		// A second lock attempt by another user is refused, and the message names ADMIN as the
		// holder.
		assertEquals("Mandant M04 ist bereits durch Benutzer ADMIN gesperrt.",
				json(mvc.perform(as(mandantAdmin, multipart("/api/mandanten/setSperre", "mid", "" + mid, "sperrtext", "Meins"))).andReturn()).get("message").asText());
		// Releasing is refused for anyone but the user who set the lock.
		assertEquals("Mandant M04 wurde durch Benutzer ADMIN gesperrt.",
				json(mvc.perform(as(mandantAdmin, multipart("/api/mandanten/setSperre", "mid", "" + mid))).andReturn()).get("message").asText());
		// ADMIN releases the lock so the Mandant does not stay locked in the shared database.
		call(multipart("/api/mandanten/setSperre", "mid", "" + mid));
	}

	/**
	 * Builds a one-element JSON array for Buchungskreis 0000; online and admin go into p_online
	 * and p_admin, and every other flag is 0.
	 */
	private static String permission(String mandant, String userid, int online, int admin) {
		return "[{\"mandant\":\"" + mandant + "\",\"buckr\":\"0000\",\"userid\":\"" + userid + "\",\"p_online\":" + online
				+ ",\"p_offline\":0,\"p_anl\":0,\"p_config\":0,\"p_admin\":" + admin + "}]";
	}

}
