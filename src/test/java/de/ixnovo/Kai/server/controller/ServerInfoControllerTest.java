/*
 * Checks the endpoints that need no login by calling mvc.perform directly instead of call: the
 * anonymous server info with its version, the info text status, and the JNLP document with the
 * arguments for starting the client. The SSE test opens a channel under a guid and waits for the
 * greeting line that the channel sends first.
 */
package de.ixnovo.Kai.server.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import de.ixnovo.Kai.server.RestTestBase;

import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.Test;

/**
 * R9: Serverinformationen und Infotext ohne Anmeldung, der SSE-Kanal der Web-Clients, das JNLP
 * für Java Web Start.
 */
class ServerInfoControllerTest extends RestTestBase {

	@Test
	void serverInfoAndJnlpNeedNoLogin() throws Exception {
		assertEquals("02.03", json(mvc.perform(get("/api/serverinfo/getAnonymous")).andReturn()).get("version").asText());
		assertEquals(200, mvc.perform(get("/api/serverinfo/getInfoText")).andReturn().getResponse().getStatus());

		String jnlp = mvc.perform(get("/api/jnlp")).andReturn().getResponse().getContentAsString();
		// server.address localhost matches the value that KaiServerTestBase.Parameter sets for the
		// server.
		assertTrue(jnlp.contains("<argument>spring.profiles.active=client</argument>"), jnlp);
		assertTrue(jnlp.contains("<argument>server.address=localhost</argument>"), jnlp);
		assertTrue(jnlp.contains("main-class=\"de.ixnovo.Kai.client.KaiClient\""), jnlp);
	}

	@Test
	void sseChannelGreetsWithItsGuid() throws Exception {
		BlockingQueue<String> lines = sse("r9");
		// next is given the line prefix and 10; the whole line is then compared, so the greeting
		// must carry name GUID and the opening guid as its value.
		assertEquals("data:{\"guid\":\"r9\",\"uid\":null,\"mandant\":null,\"type\":\"MESSAGE\",\"name\":\"GUID\",\"value\":\"r9\"}", next(lines, "data:{\"guid\":\"r9\",\"uid\":null,\"mandant\":null,\"type\":\"MESSAGE\"", 10));
	}
}
