/*
 * Creates a maintenance package through the support dialog of the headless client and checks that
 * it appears in the list and opens with its saved content. SPS on the selection opens the support
 * dialog, EXPO opens the package input, EXRT creates the package and returns to the list, and SELE
 * followed by INHA opens the content view of the chosen row.
 */
package de.ixnovo.Kai.client.support;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.*;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Wartungspaket des Mandanten erstellen, in der Liste finden und seinen Inhalt anzeigen, im
 * Client ohne Bildschirm.
 */
class WartungspaketDialogTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Throwable {
		// Starts the shared client context once for the class.
		KaiClientTestContext.start(dir);
	}

	@AfterAll
	static void stop() throws Exception {
		KaiClientTestContext.stop();
	}

	@Test
	void erstellenUndInhaltAnzeigen() throws Throwable {
		ContextSelect select = select("001", "0000");
		act(select, "SPS");
		ContextSupport support = top();
		act(support, "EXPO");
		ContextSupportAuswahl auswahl = top();
		auswahl.dtaSupportPackage.kommentar.setContent("Test-Paket");
		act(auswahl, "EXRT");

		assertSame(support, top());
		assertEquals(1, support.model.getRowCount());
		// The row is set directly as the selected item, since there is no mouse click to choose
		// it.
		support.selectedItem = support.model.rowValues().get(0);
		act(support, "SELE");
		act(support, "INHA");
		ContextSupportAuswahl inhalt = top();
		// Only the comment was entered, so the flags show the values the package took on its own.
		assertTrue(inhalt.dtaSupportPackage.flagStammdaten.isTrue() && inhalt.dtaSupportPackage.flagInventare.isTrue());
		assertFalse(inhalt.dtaSupportPackage.flagFotos.isTrue());
		assertEquals("Test-Paket", inhalt.dtaSupportPackage.kommentar.getContent().trim());
	}
}
