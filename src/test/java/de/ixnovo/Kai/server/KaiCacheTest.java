/*
 * Saves a Mengeneinheit for a new Mandant and expects the web clients' SSE channel to carry a
 * CACHE_REMOVED event for MENGENEINHEITEN whose value is that Mandant.
 */
package de.ixnovo.Kai.server;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.Test;

/**
 * Das Leeren eines Kai-Caches (hier durch das Speichern einer Mengeneinheit) geht als
 * SSE-Ereignis CACHE_REMOVED mit dem Mandanten an die Web-Clients.
 */
class KaiCacheTest extends RestTestBase {

	@Test
	void evictionReachesTheWebClients() throws Exception {
		long bid = mandant("C01");
		BlockingQueue<String> sse = sse("c01");
		// A first data line within 10 seconds shows the channel is answering before the save
		// raises the event.
		assertNotNull(next(sse, "data:", 10));
		call(get("/api/mengeneinheiten/getAllMengeneinheiten").param("bid", "" + bid));
		call(postJson("/api/mengeneinheiten/saveMengenEinheit", "{\"mandant\":\"C01\",\"buckr\":\"0000\",\"einheit\":\"L\",\"bezeichnung\":\"Liter\"}"));
		// The prefix leaves out the value, so any such event is picked up; assertEquals then
		// checks that the value is C01.
		assertEquals("data:{\"guid\":\"c01\",\"uid\":null,\"mandant\":null,\"type\":\"CACHE_REMOVED\",\"name\":\"MENGENEINHEITEN\",\"value\":\"C01\"}",
				next(sse, "data:{\"guid\":\"c01\",\"uid\":null,\"mandant\":null,\"type\":\"CACHE_REMOVED\",\"name\":\"MENGENEINHEITEN\"", 10));
	}
}
