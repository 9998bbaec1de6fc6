/*
 * Drives one stocktaking through the headless client. A new Buchungskreis 0002 with the
 * StandardPattern number format is derived from 001/0000, a building HAUPT with floor EG goes into
 * the caches, and three inventory items are written, two of them in HAUPT. The stocktaking is then
 * saved, opened, given one Gang with a checked number range and the location HAUPT, limited to the
 * area HAUPT and started. The asserts check the stored range, that HAUPT is absent from the
 * captured where clauses, and which item numbers end up in the Gang's counting lists.
 */
package de.ixnovo.Kai.client.abi;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.*;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.gang.ContextGang;
import de.ixnovo.Kai.client.gang.ContextGangQry;
import de.ixnovo.Kai.client.inventar.ContextInv;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.formatter.StandardPattern;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Eine Inventur im Client ohne Bildschirm: Stammdaten speichern und eröffnen, ein Gang mit
 * Nummernkreis (Prüfziffern) und Standort, Starten legt die Zähllisten aus den Inventargütern der
 * Standorte an.
 */
class InventurTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Throwable {
		KaiClientTestContext.start(dir);
		ctx.getAutowireCapableBeanFactory().autowireBean(KaiClient.getInstance()); // die Controller des Clients (getCtrlGang)
	}

	@AfterAll
	static void stop() throws Exception {
		KaiClientTestContext.stop();
	}

	/**
	 * Writes one inventory item from the selection context. The number goes through
	 * Methods.calcCheckSum before it reaches the key field, the INEU context on top gets a
	 * description and a building, and IWRT stores it. An empty building, as for the third item,
	 * keeps the item out of the HAUPT area started later.
	 */
	static void inventar(ContextSelect select, String nummer, String gebaeude) throws Throwable {
		select.invKey.nummer.fromExternalString(Methods.calcCheckSum(nummer));
		act(select, "INEU");
		ContextInv inv = top();
		inv.inv.data.bez.setContent("Stuhl " + nummer);
		inv.inv.data.gebaeude.setContent(gebaeude);
		act(inv, "IWRT");
	}

	@Test
	void inventurGangZaehllisten() throws Throwable {
		Buchungskreis bk = sp().getMandantenService().getBuchungskreisParams(dc.user.getUser(),
				sp().getMandantenService().getBuchungskreis(dc.user.getUser(), "001", "0000"));
		// Clearing the id and changing buckr makes the save store the copied parameters of 0000 as
		// a further Buchungskreis 0002. The format class set next is what gives its numbers check
		// digits.
		bk.setId(null);
		bk.setBuckr("0002");
		bk.setInvnumformatclass(StandardPattern.class.getName());
		sp().getMandantenService().saveBuchungskreis(dc.user.getUser(), bk);
		ContextSelect select = select("001", "0002");
		dc.user.getRightsFor(dc.con, dc.user.getMandant(), dc.user.getBuckr()); // wie UserSession.setMandant
		DtaGebaeude haupt = new DtaGebaeude();
		haupt.pKey.manHH.copyFrom(dc.user.getManHH());
		haupt.pKey.gebaeude.setContent("HAUPT");
		// Building and floor go only into the client caches. Both the location passed to SLPP and
		// the area set later refer to this HAUPT entry.
		dc.cacheManager.get(GebaeudeCache.class).insert(haupt);
		DtaEtage eg = new DtaEtage();
		eg.pKey.gebaeudeKey.copyFrom(haupt.pKey);
		eg.pKey.etage.setContent("EG");
		dc.cacheManager.get(EtageCache.class).insert(eg);
		inventar(select, "0000020000", "HAUPT");
		inventar(select, "0000020010", "HAUPT");
		inventar(select, "0000020020", "");

		act(select, "ABIS");
		ContextInventur inventur = top();
		inventur.editItem.pKey.abinummer.setContent("INV1");
		inventur.editItem.data.bezeichnung.setContent("Jahresinventur");
		inventur.editItem.data.datumstart.setContent("20261201");
		inventur.editItem.data.datumende.setContent("20261231");
		act(inventur, "!speichern");
		act(inventur, "!eroeffnen");
		act(inventur, "!gaenge");
		ContextGangQry gaenge = top();
		act(gaenge, "INEU");
		ContextGang gang = top();
		gang.editItem.pKey.gangnr.setContent("001");
		gang.editItem.data.ansager.setContent("Anna");
		gang.editItem.data.aufschreiber.setContent("Bert");
		gang.editItem.data.kontrolleur.setContent("Carl");
		gang.editItem.data.inventurleiter.setContent("Dora");
		// Traced from the asserted stored range: PZVON turns 5000 into 0000050008 and PZBIS turns
		// 6200 into 0000062006, each padded to nine digits with the check digit appended.
		gang.numvon.fromExternalString("5000");
		act(gang, "PZVON");
		gang.numbis.fromExternalString("6200");
		act(gang, "PZBIS");
		act(gang, "SLPP", haupt);
		act(gang, "IWRT");
		// IWRT must return to the Gang query. If it stays on the Gang dialog, the status text
		// becomes the failure message.
		assertSame(gaenge, top(), window.getStatusText());
		// Only one Gang exists for this stocktaking, so the first value of the cache map is the
		// one just written.
		DtaGang gespeichert = dc.cacheManager.get(GangCache.class).getAll(inventur.editItem.pKey).values().iterator().next();
		assertEquals("0000050008-0000062006", gespeichert.data.numvon.getContent().trim() + "-" + gespeichert.data.numbis.getContent().trim());

		// Pops the Gang query so that the stocktaking context, still held in the local inventur,
		// is current again for the area and the start.
		window.popContext();
		inventur.editBereich.data.gebaeude.setContent("HAUPT");
		act(inventur, "!bereichSpeichern");
		// Standort und Bereich gehen als Werte, nicht in der Klausel
		List<String> where = invWhere(() -> act(inventur, "!starten"));
		assertTrue(where.stream().noneMatch(w -> w.contains("HAUPT")), where.toString());
		// The count of two covers the two items written with building HAUPT; the third, with an
		// empty building, is not counted.
		assertEquals("Inventur gestartet, 2 Inventargüter in den Zähllisten.", window.getStatusText());
		DtaZaehlListe alle = new DtaZaehlListe();
		alle.pKey.gangkey.copyFrom(gespeichert.pKey);
		// Numbers are trimmed and sorted so the comparison does not depend on the iteration order
		// of the cache map.
		assertEquals(List.of("0000020001", "0000020010"), dc.cacheManager.get(ZaehllisteCache.class).getAll(alle).values().stream()
				.map(z -> z.pKey.nummer.getContent().trim()).sorted().collect(Collectors.toList()));
	}
}
