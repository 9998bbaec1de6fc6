/*
 * Covers inventory items through the selection. Main type EDV with subtype PC goes into the
 * caches, A1 is written with these types and A2 without, A1 is renamed, and a search runs by main
 * type. The type condition is then saved as search criterion EDV, cleared and loaded again.
 * Finally the server stack is filled with A2, shown, and emptied on both client and server.
 */
package de.ixnovo.Kai.client.inventar;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.*;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.client.select.ContextSelectSuchkriterium;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;
import de.ixnovo.Kai.utils.Stapel;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Inventargüter über die Auswahl im Client ohne Bildschirm: neu, ändern, Suche nach Typ,
 * gespeicherte Suchkriterien und der Stapel.
 */
class InventarDialogTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Throwable {
		KaiClientTestContext.start(dir);
	}

	@AfterAll
	static void stop() throws Exception {
		KaiClientTestContext.stop();
	}

	static List<String> liste(ContextInvQry qry) {
		// Lists each result row as its trimmed number and description, in the iteration order of
		// the result map.
		return qry.result.keySet().stream().map(i -> i.pKey.nummer.toString().trim() + " " + i.data.bez.toString().trim()).collect(Collectors.toList());
	}

	/**
	 * Writes one item from the selection and requires the return to the selection; otherwise the
	 * status text becomes the failure message.
	 */
	static void neu(ContextSelect select, String nummer, String bez, String haupttyp, String untertyp) throws Throwable {
		select.invKey.nummer.setContent(nummer);
		act(select, "INEU");
		ContextInv inv = top();
		inv.inv.data.bez.setContent(bez);
		inv.inv.data.hauptTyp.setContent(haupttyp);
		inv.inv.data.unterTyp.setContent(untertyp);
		act(inv, "IWRT");
		assertSame(select, top(), window.getStatusText());
	}

	@Test
	void neuAendernSuchenKriterienStapel() throws Throwable {
		ContextSelect select = select("001", "0000");
		dc.user.getRightsFor(dc.con, dc.user.getMandant(), dc.user.getBuckr()); // wie UserSession.setMandant
		DtaHType edv = new DtaHType();
		edv.pKey.manHH.copyFrom(dc.user.getManHH());
		edv.pKey.haupttyp.setContent("EDV");
		dc.cacheManager.get(HTypenCache.class).insert(edv);
		DtaUType pc = new DtaUType();
		pc.pKey.hauptTypeKey.copyFrom(edv.pKey);
		pc.pKey.untertyp.setContent("PC");
		dc.cacheManager.get(UTypenCache.class).insert(pc);

		neu(select, "A1", "Rechner", "EDV", "PC");
		// A2 has no types, so the search for EDV further down must return only A1.
		neu(select, "A2", "Tisch", "", "");
		select.invKey.nummer.setContent("A1");
		act(select, "IAEN");
		ContextInv inv = assertInstanceOf(ContextInv.class, top(), window.getStatusText());
		inv.inv.data.bez.setContent("Rechner neu");
		// IUPD stores the new description, which the searches below expect as Rechner neu.
		act(inv, "IUPD");

		// Suche nach Typ: die Bedingung nennt die Spalte des Suchschlüssels
		select.suchType.hauptTypeKey.haupttyp.setContent("EDV");
		act(select, "ISUC");
		ContextInvQry qry = top();
		assertEquals(List.of("A1 Rechner neu"), liste(qry));
		// The main type appears here as a literal in the column condition of the search key's
		// where clause.
		assertTrue(qry.invSKey01.whereKlausel.toString().contains("i.haupttyp='EDV'"), qry.invSKey01.whereKlausel.toString());
		window.popContext();

		// gespeicherte Suchkriterien: speichern, zurücksetzen, laden, suchen
		select.selectedKriteriumItem.setContent("EDV");
		act(select, "KBEA");
		ContextSelectSuchkriterium kriterium = top();
		act(kriterium, "SKRSAVE");
		act(select, "ICLR");
		assertTrue(select.suchType.hauptTypeKey.haupttyp.isContentEmpty());
		select.selectedKriteriumItem.setContent("EDV");
		act(select, "KSLC");
		act(select, "ISUC");
		assertEquals(List.of("A1 Rechner neu"), liste(top()));
		window.popContext();

		// Stapel: wie von der App gemerkt, anzeigen und leeren
		sp().getInventarService().addToStapel(dc.user.getUser(), dc.user.getBuckrParams(), List.of("A2"));
		// ICLR reloads the stack from the server, so SANZ shows the A2 entry that was added on the
		// service side.
		act(select, "ICLR");
		act(select, "SANZ");
		ContextInvQry stapel = top();
		assertTrue(stapel.isStapel);
		assertEquals(List.of("A2 Tisch"), liste(stapel));
		window.popContext();
		// SDEL must clear both the client Stapel instance and the server stack of this user and
		// Buchungskreis.
		act(select, "SDEL");
		assertEquals("1 Inventargut aus dem Stapel entfernt.", window.getStatusText());
		assertTrue(Stapel.getInstance().values().isEmpty());
		assertTrue(sp().getInventarService().getStapel(dc.user.getUser(), dc.user.getBuckrParams()).isEmpty());
	}
}
