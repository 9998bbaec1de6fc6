package de.ixnovo.Kai.client.lizenz;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.*;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;
import de.ixnovo.spring.PojoHelper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Der Lizenzdialog der Auswahl zeigt die Mandanten unlizenziert; eine geladene Lizenzdatei
 * übernimmt der Server nicht, eine unlesbare lädt der Dialog nicht. Die Rückfragen und die
 * Dateiauswahl brauchen einen Bildschirm (Xvfb).
 */
class LizenzDialogTest {

	@TempDir
	static Path dir;
	static ContextLizenz lizenz;

	@BeforeAll
	static void start() throws Throwable {
		KaiClientTestContext.start(dir);
		ContextSelect select = select("001", "0000");
		// The status is cleared so "anzeigen" can tell whether opening the licence dialog set a
		// message.
		window.setStatusText("");
		act(select, "LIZE");
		// All tests share this one dialog instance.
		lizenz = top();
	}

	@AfterAll
	static void stop() throws Exception {
		KaiClientTestContext.stop();
	}

	@Test
	void anzeigen() throws Throwable {
		assertEquals("", window.getStatusText()); // die Lizenz des Servers ist gelesen
		LizenzMandant m001 = lizenz.lizenz.getMandantList().stream().filter(m -> m.getName().equals("001")).findFirst().orElseThrow();
		assertEquals("nicht lizenziert", ctx.getBean(CtrlLizenz.class).getStatusText(lizenz, m001));
	}

	/** Eine Lizenz, die der Server nicht entschlüsseln kann, wird nicht übernommen. */
	@Test
	void lizenzAbgelehnt() throws Throwable {
		// This is a copy of the server licence with another name, written as plain JSON, which the
		// server cannot decrypt.
		Lizenz datei = PojoHelper.createPojoClone(lizenz.lizenz);
		datei.setName("Testkunde");
		Path lic = Files.writeString(dir.resolve("kunde.lic"), PojoHelper.serializeObject(datei));
		// The queued answers confirm the question and supply the path instead of the file chooser.
		answer("JA", lic.toString());
		act(lizenz, "!importLic");
		// The dialog itself loads the file, so the name changes locally.
		assertEquals("Testkunde", lizenz.lizenz.getName());

		answer("JA");
		LizenzException e = assertThrows(LizenzException.class, () -> act(lizenz, "!applyLic"));
		assertEquals("Lizenzdaten ungültig.", e.getMessage());
		// The server's licence still has no name, so the rejected file was not stored.
		assertNull(PojoHelper.deserializeJSON2Object(Lizenz.class, sp().getLizenzService().getEncryptedLizenz()).getName());
	}

	/** Eine unlesbare Lizenzdatei lädt der Dialog nicht. */
	@Test
	void unlesbareDateiAbgelehnt() throws Throwable {
		Path lic = Files.writeString(dir.resolve("kaputt.lic"), "keine Lizenz");
		answer("JA", lic.toString());
		LizenzException e = assertThrows(LizenzException.class, () -> act(lizenz, "!importLic"));
		assertEquals("Datei " + lic + " ist keine gültige Lizenz.", e.getMessage());
	}
}
