package de.ixnovo.Kai.server;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.testsupport.KaiServerTestBase;

import jakarta.servlet.Filter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * REST-Aufrufe an den Kai Server der Tests (der gemeinsame Kontext von KaiServerTestBase) wie ein
 * Web-Client: Anmeldung als ADMIN, Token im Header, komprimierte JSON-Teile wie B2Utils.compress.
 * Jede Testklasse legt ihre Sätze in einem eigenen Mandanten an.
 */
public abstract class RestTestBase extends KaiServerTestBase {

	protected static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	protected WebApplicationContext context;

	@LocalServerPort
	protected int port;

	protected MockMvc mvc;

	/** Token des Administrators */
	protected String admin;

	/** Andere Tests im selben Lauf (KaiTestContext) setzen die Datenbank in B2Parameter um */
	@BeforeAll
	static void parameter() {
		B2Parameter.getInstance().setProperty("Kai_dbClass", "Derby");
		B2Parameter.getInstance().setProperty("Kai_dbName", DIR.resolve("Kai").toString());
		B2Parameter.getInstance().setProperty("DumpDir", DIR.resolve("dump").toString());
	}

	@BeforeEach
	void mvc() throws Exception {
		// webAppContextSetup alone does not apply the Spring Security filter chain; without it the
		// bearer token would never be checked.
		mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(context.getBean("springSecurityFilterChain", Filter.class)).build();
		// A new admin token for every test.
		admin = login("", "ADMIN", "admin").get("token").asText();
	}

	protected JsonNode login(String mandant, String userid, String password) throws Exception {
		// JSON built by concatenation: the values must not contain quotes or backslashes.
		return json(mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
				.content("{\"mandant\":\"" + mandant + "\",\"userid\":\"" + userid + "\",\"password\":\"" + password + "\"}")).andReturn());
	}

	protected static MockHttpServletRequestBuilder as(String token, MockHttpServletRequestBuilder request) {
		return request.header("Authorization", "Bearer " + token);
	}

	/** Aufruf als Administrator, Antwort als JSON (Status 200 verlangt) */
	protected JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		// Any status other than 200 becomes an AssertionError with status and body.
		MvcResult result = mvc.perform(as(admin, request)).andReturn();
		if (result.getResponse().getStatus() != 200)
			throw new AssertionError(result.getResponse().getStatus() + " " + result.getResponse().getContentAsString(StandardCharsets.UTF_8));
		return json(result);
	}

	/** Fehlermeldung (ErrorResponse.message) eines Aufrufs als Administrator, der scheitern muss */
	protected String error(MockHttpServletRequestBuilder request) throws Exception {
		MvcResult result = mvc.perform(as(admin, request)).andReturn();
		if (result.getResponse().getStatus() == 200)
			throw new AssertionError("kein Fehler: " + result.getResponse().getContentAsString(StandardCharsets.UTF_8));
		return json(result).get("message").asText();
	}

	/** Antwort eines Downloads als Administrator (StreamingResponseBody läuft asynchron) */
	protected MockHttpServletResponse download(MockHttpServletRequestBuilder request) throws Exception {
		MvcResult result = mvc.perform(as(admin, request)).andReturn();
		// The first perform only starts the streaming body; asyncDispatch completes it and returns
		// the full response.
		return mvc.perform(asyncDispatch(result)).andReturn().getResponse();
	}

	protected static JsonNode json(MvcResult result) throws Exception {
		String s = result.getResponse().getContentAsString(StandardCharsets.UTF_8);
		// An empty body is read as JSON null, so endpoints without a result still give a node.
		return JSON.readTree(s.isEmpty() ? "null" : s);
	}

	protected static MockHttpServletRequestBuilder postJson(String url, String json) {
		return post(url).contentType(MediaType.APPLICATION_JSON).content(json);
	}

	/** Multipart-Aufruf; die Teile sind Name, Inhalt (JSON-Teile komprimiert mit z) */
	protected static MockMultipartHttpServletRequestBuilder multipart(String url, String... nameValue) {
		// Fully qualified because this method's own name would hide the static one.
		MockMultipartHttpServletRequestBuilder result = org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart(url);
		// nameValue holds pairs; each part is sent with an empty file name as UTF-8 text/plain.
		for (int i = 0; i < nameValue.length; i += 2)
			result.file(new MockMultipartFile(nameValue[i], "", MediaType.TEXT_PLAIN_VALUE, nameValue[i + 1].getBytes(StandardCharsets.UTF_8)));
		return result;
	}

	/** Komprimierte Textform, wie die Web-Clients JSON-Teile senden */
	protected static String compressed(String json) {
		return B2Utils.compress(json);
	}

	/** Legt den Mandanten an (mit Buchungskreis 0000) und liefert die id des Buchungskreises 0000 */
	protected long mandant(String mandant) throws Exception {
		call(postJson("/api/mandanten/saveMandant", "{\"mandant\":\"" + mandant + "\",\"bezeichnung\":\"Mandant " + mandant + "\"}"));
		// Fails with an AssertionError if saving did not create Buchungskreis 0000.
		return buckrId(mandant, "0000");
	}

	protected long mandantId(String mandant) throws Exception {
		return mandantNode(mandant).get("id").asLong();
	}

	/** Mandant (Modus ADMIN listet auch die nicht lizenzierten), null wenn es ihn nicht gibt */
	protected JsonNode mandantNode(String mandant) throws Exception {
		for (JsonNode m : call(get("/api/mandanten/getAllMandanten").param("mode", "3")))
			if (m.get("mandant").asText().equals(mandant))
				return m;
		return null;
	}

	/** Wartet, bis der gestartete Job (Antwort von /api/batch/start...) beendet ist, und liefert ihn */
	protected JsonNode awaitJob(String mandant, JsonNode started) throws Exception {
		// Up to 150 x 200 ms = 30 s. A job counts as finished only once it has an id and an
		// endtime; it is matched by jobname alone.
		for (int i = 0; i < 150; i++) {
			// ein Wartungspaket legt den Mandanten neu an (andere ids); inzwischen fehlt er
			Long bid = null;
			for (JsonNode b : call(get("/api/mandanten/getAllBuchungskreise").param("mode", "3")))
				if (b.get("mandant").asText().equals(mandant) && b.get("buckr").asText().equals("0000"))
					bid = b.get("id").asLong();
			// An empty array while the Buchungskreis is missing, so the loop just waits.
			for (JsonNode job : bid == null ? JSON.createArrayNode() : call(get("/api/batch/getBatchJobList").param("bid", "" + bid)))
				if (job.get("jobname").asText().equals(started.get("jobname").asText()) && !job.get("id").isNull() && !job.get("endtime").isNull())
					return job;
			Thread.sleep(200);
		}
		throw new AssertionError("Job " + started + " nicht beendet");
	}

	protected long buckrId(String mandant, String buckr) throws Exception {
		for (JsonNode b : call(get("/api/mandanten/getAllBuchungskreise").param("mode", "3")))
			if (b.get("mandant").asText().equals(mandant) && b.get("buckr").asText().equals(buckr))
				return b.get("id").asLong();
		throw new AssertionError("Buchungskreis " + mandant + "/" + buckr + " fehlt");
	}

	/** Wartungspaket des Mandanten mit allen Daten (Export-Job), wie es die Liste zeigt */
	protected JsonNode wartungspaket(String mandant) throws Exception {
		// Every flag is set, so the package holds all data of the mandant.
		String wp = "{\"mandant\":\"" + mandant + "\",\"buckr\":\"0000\",\"comment\":\"Test\",\"flagConfig\":true,\"flagStammdaten\":true,"
				+ "\"flagInventare\":true,\"flagFotos\":true,\"flagHistorie\":true,\"flagInventuren\":true,\"flagEreignisprotokoll\":true,"
				+ "\"flagBenutzer\":true,\"flagBerechtigungen\":true}";
		awaitJob(mandant, call(get("/api/batch/startWartungspaketExportJob").param("guid", "wp").param("wartungspaket", wp)));
		// The first entry of the list.
		return call(get("/api/wartungspakete/getAllWartungspakete").param("mid", "" + mandantId(mandant))).get(0);
	}

	/** Öffnet den SSE-Kanal; die Zeilen der Antwort laufen in die Queue */
	protected BlockingQueue<String> sse(String guid) {
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		// A real HTTP request on the server port rather than MockMvc, since the event stream stays
		// open; lines are added to the queue as they arrive.
		HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/serverinfo/sse?guid=" + guid)).build(),
				HttpResponse.BodyHandlers.ofLines()).thenAccept(r -> r.body().forEach(lines::add));
		return lines;
	}

	/** Nächste Zeile mit dem Anfang prefix (wartet höchstens seconds Sekunden) */
	protected static String next(BlockingQueue<String> lines, String prefix, int seconds) throws InterruptedException {
		// Math.max keeps the poll timeout at least 1 ms after the deadline; returns null on
		// timeout.
		long end = System.currentTimeMillis() + seconds * 1000L;
		for (String line; (line = lines.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;)
			if (line.startsWith(prefix))
				return line;
		return null;
	}
}
