/*
 * Puts a zip file straight into the dump directory of a new Mandant and checks that the Mandant's
 * Wartungspakete list picks it up without any REST upload.
 */
package de.ixnovo.Kai.server;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Ein Wartungspaket, das jemand direkt in DumpDir/&lt;Mandant&gt; legt, erscheint in der (sonst
 * gecachten) Liste des Mandanten.
 */
class KaiDumpWatcherTest extends RestTestBase {

	@Test
	void packageCopiedIntoTheDumpDirIsListed() throws Exception {
		mandant("D01");
		long mid = mandantId("D01");
		assertEquals(0, call(get("/api/wartungspakete/getAllWartungspakete").param("mid", "" + mid)).size());

		// RestTestBase sets DumpDir to DIR/dump, so this is the Mandant's own subfolder.
		Path dir = Files.createDirectories(DIR.resolve("dump").resolve("D01"));
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("kopiert.zip")))) {
			zip.putNextEntry(new ZipEntry("paket/inhalt.properties"));
			zip.write("Mandant=D01\nVersion=02.03\nErsteller=ADMIN\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		// Polls at most 50 times with 200 ms pauses, about 10 seconds, until the list is no longer
		// empty; the next line fails if it stays empty.
		for (int i = 0; i < 50 && call(get("/api/wartungspakete/getAllWartungspakete").param("mid", "" + mid)).size() == 0; i++)
			Thread.sleep(200);
		assertEquals("kopiert.zip", call(get("/api/wartungspakete/getAllWartungspakete").param("mid", "" + mid)).get(0).get("filename").asText());
	}
}
