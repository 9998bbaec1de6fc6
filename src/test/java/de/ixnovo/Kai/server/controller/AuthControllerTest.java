/*
 * Exercises the login endpoint over MockMvc: access and refresh tokens and which of them opens the
 * API, locking after repeated wrong passwords, and an initial password that must be changed before
 * a normal login succeeds. Users AUTH1 and AUTH2 are created in Mandant 001 for the locking and
 * password tests.
 */
package de.ixnovo.Kai.server.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import de.ixnovo.Kai.server.RestTestBase;

import org.junit.jupiter.api.Test;

/**
 * R1: Anmeldung über /api/auth/login gibt ein JWT-Paar; /refresh erneuert es; die Regeln der
 * Anmeldung (UserService.login) und des Tokens (JwtTokenManager, AuthTokenFilter).
 */
class AuthControllerTest extends RestTestBase {

	/**
	 * mode=3 is the administrator listing that RestTestBase.mandantNode also uses.
	 */
	private static final String MANDANTEN = "/api/mandanten/getAllMandanten?mode=3";

	@Test
	void loginGivesTokenThatRefreshRenews() throws Exception {
		JsonNode tokens = login("", "ADMIN", "admin");
		assertEquals(200, mvc.perform(as(tokens.get("token").asText(), get(MANDANTEN))).andReturn().getResponse().getStatus());

		// The refresh token goes in the Authorization header against /refresh, and the access
		// token it returns must open the API.
		JsonNode renewed = json(mvc.perform(as(tokens.get("refreshToken").asText(), post("/api/auth/refresh"))).andReturn());
		assertEquals(200, mvc.perform(as(renewed.get("token").asText(), get(MANDANTEN))).andReturn().getResponse().getStatus());
	}

	@Test
	void onlyAValidAccessTokenOpensTheApi() throws Exception {
		assertEquals(401, mvc.perform(get(MANDANTEN)).andReturn().getResponse().getStatus());
		assertEquals(401, mvc.perform(as("kein.gueltiges.token", get(MANDANTEN))).andReturn().getResponse().getStatus());
		// das Refresh-Token gilt nur für /auth/refresh
		String refresh = login("", "ADMIN", "admin").get("refreshToken").asText();
		assertEquals(401, mvc.perform(as(refresh, get(MANDANTEN))).andReturn().getResponse().getStatus());
	}

	@Test
	void wrongPasswordsLockTheUser() throws Exception {
		newUser("AUTH1", "geheim1");
		// login returns the body whatever the status, so the error message can be read from it.
		assertEquals("Benutzer oder Passwort ungültig.", login("001", "AUTH1", "falsch").get("message").asText());
		login("001", "AUTH1", "falsch");
		login("001", "AUTH1", "falsch");
		// MaxFaultLogin (3) erreicht: auch das richtige Passwort wird abgelehnt
		assertEquals("Das Benutzerkonto ist wegen 3 fehlgeschlagener Anmeldungen gesperrt.", login("001", "AUTH1", "geheim1").get("message").asText());
		// The locked login also answers with status 401.
		assertEquals(401, mvc.perform(post("/api/auth/login").contentType("application/json")
				.content("{\"mandant\":\"001\",\"userid\":\"AUTH1\",\"password\":\"geheim1\"}")).andReturn().getResponse().getStatus());
	}

	@Test
	void initialPasswordMustBeChanged() throws Exception {
		long uid = newUser("AUTH2", "geheim1");
		// The administrator sets start12 as an initial password (init true), after which a plain
		// login reports PasswordExpiredException.
		call(postJson("/api/users/changePassword", "{\"uid\":\"" + uid + "\",\"pwd\":\"start12\",\"init\":\"true\"}"));
		assertEquals("PasswordExpiredException", login("001", "AUTH2", "start12").get("type").asText());

		// acceptExpiredPassword lets the login still issue a token, which the user then uses to
		// change their own password.
		String token = json(mvc.perform(postJson("/api/auth/login",
				"{\"mandant\":\"001\",\"userid\":\"AUTH2\",\"password\":\"start12\",\"acceptExpiredPassword\":true}")).andReturn()).get("token").asText();
		assertEquals(200, mvc.perform(as(token, postJson("/api/users/changePassword", "{\"uid\":\"" + uid + "\",\"pwd\":\"eigen34\"}")))
				.andReturn().getResponse().getStatus());
		// With the new password, a normal login returns a token.
		assertTrue(login("001", "AUTH2", "eigen34").has("token"));
	}

	/** Benutzer des Mandanten 001 mit Online-Recht im Buchungskreis 0000 */
	private long newUser(String userid, String password) throws Exception {
		String user = "{\"mandant\":\"001\",\"userid\":\"" + userid + "\",\"name\":\"Test\",\"passwd\":\"" + password + "\",\"gesperrt\":false,\"faultylogin\":0}";
		String perms = "[{\"mandant\":\"001\",\"buckr\":\"0000\",\"userid\":\"" + userid + "\",\"p_online\":2,\"p_offline\":0,\"p_anl\":0,\"p_config\":0,\"p_admin\":0}]";
		// Both parts are compressed JSON, as the web clients send them; the user gets online right
		// 2 in 0000, and the saved user's id is returned.
		return call(multipart("/api/users/saveUser", "user", compressed(user), "permList", compressed(perms))).get("id").asLong();
	}
}
