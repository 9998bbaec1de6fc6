/*
 * Exercises the asset accounting link through the headless client. A local connection for sap3 and
 * two tableaus are created and set on Buchungskreis 001/0000, two assets are written to the host
 * through AnlBuProxy, and the asset search finds them by a prefix of field A04. Inventory items
 * A1, A2 and A3 are then assigned with the statuses X, K and F. The item search and the stack
 * display are checked per status, along with the assignment check and the Excel export, and
 * AfterAll takes the connection settings off the Buchungskreis again.
 */
package de.ixnovo.Kai.client.anl;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.mock;

import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.inventar.ContextInv;
import de.ixnovo.Kai.client.inventar.ContextInvQry;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.client.select.CtrlSelect;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.shared.enumeration.Zuordnung;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Anlagegüter der Anlagenbuchhaltung (Stand-in der Anbindung sap3) im Client ohne Bildschirm:
 * Tableaus über den Tableau-Dialog, Anlagensuche, Zuordnung eines Inventarguts, Prüfung der
 * Zuordnungen und Excel-Export.
 */
class AnlagenbuchTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Throwable {
		KaiClientTestContext.start(dir);
		ctx.getAutowireCapableBeanFactory().autowireBean(KaiClient.getInstance()); // die Controller des Clients (getCtrlAnl)
	}

	@AfterAll
	static void stop() throws Exception {
		// These steps run before KaiClientTestContext.stop, because the save goes through sp() and
		// dc of the running context.
		Buchungskreis bk = dc.user.getBuckrParams(); // ohne Anlagenbuchhaltung, wie vorher (die Caches der Services bleiben in der JVM)
		bk.setConname(null);
		bk.setDialogtab(null);
		bk.setExporttab(null);
		sp().getMandantenService().saveBuchungskreis(dc.user.getUser(), bk);
		AnlBuProxy.getInstance().reset();
		KaiClientTestContext.stop();
	}

	@Test
	void sucheZuordnungPruefungExport() throws Throwable {
		// This first selection only sets up the user session so that the connection and tableaus
		// can be saved. The selection is repeated once the Buchungskreis points to them.
		select("001", "0000");
		dc.user.getRightsFor(dc.con, dc.user.getMandant(), dc.user.getBuckr()); // wie UserSession.setMandant
		Connection c = new Connection();
		c.setMandant("001");
		c.setBuckr("0000");
		c.setName("SAP");
		c.setBezeichnung("SAP");
		c.setApplid("sap3");
		c.setType("Local");
		sp().getConnectionService().saveConnection(dc.user.getUser(), c);
		ContextAnlTabQry tableaus = push(new ContextAnlTabQry(dc));
		// Creates the dialog tableau SAPDLG and the export tableau SAPEXP through the tableau
		// query. Each is confirmed by the status text and then popped, so the next INEU runs on
		// the query again.
		for (String[] t : new String[][] { { "SAPDLG", "Dialog" }, { "SAPEXP", "Export" } }) {
			act(tableaus, "INEU");
			ContextAnlTab tab = top();
			tab.editItem.pKey.tabname.setContent(t[0]);
			tab.editItem.data.applid.setContent("sap3");
			tab.editItem.data.applmode.setContent(t[1]);
			act(tab, "IWRT");
			assertEquals("Tableau angelegt.", window.getStatusText());
			window.popContext();
		}
		Buchungskreis bk = dc.user.getBuckrParams();
		bk.setConname("SAP");
		bk.setDialogtab("SAPDLG");
		bk.setExporttab("SAPEXP");
		sp().getMandantenService().saveBuchungskreis(dc.user.getUser(), bk);
		// Selecting again after the save lets the client read the new connection settings, and the
		// assert checks that AnlBuProxy came up with them.
		ContextSelect select = select("001", "0000");
		assertTrue(AnlBuProxy.getInstance().isInitialized());

		// Anlagen des Stand-ins (Daten des Hosts)
		CtrlAnl ctrlAnl = KaiClient.getInstance().getCtrlAnl();
		// Writes two assets straight through the proxy. anfragen3 returns 0 on success; otherwise
		// its message becomes the failure text.
		for (String bez : new String[] { "AbtServer", "AbtDrucker" }) {
			ContextAnlDlg neu = ctrlAnl.createAnlContext(dc.user.getManHH(), null, true, false, true, false, 4, "Dialog", true, false, false);
			neu.mAtf.get("A01").setStringValue("0000");
			neu.mAtf.get("A04").setStringValue(bez);
			assertEquals(0, AnlBuProxy.getInstance().anfragen3("ANLPUT", "IWRT", AnlBuProxy.getInstance().createPutReq(neu.mAtf),
					AnlBuProxy.getInstance().createPutResp()), AnlBuProxy.getInstance().getMessage());
		}

		// A prefix search on A04: AbtServ matches AbtServer but not AbtDrucker, which gives
		// exactly one result. That row later serves as the assigned asset.
		select.contextAnlSKey.mAtf.get("A04").setStringValue("AbtServ");
		act(select, "ASUC");
		ContextAnlQry anlagen = top();
		assertEquals(1, anlagen.result.size());
		B3DataGroupItem server = anlagen.result.get(0);
		window.popContext();

		// ein Inventargut der Anlage zuordnen (wie die Überleitung)
		select.invKey.nummer.setContent("A1");
		act(select, "INEU");
		ContextInv inv = top();
		inv.inv.data.bez.setContent("Server Rack");
		act(inv, "IWRT");
		// A fresh asset dialog context is filled from the found result row, so its mAtf describes
		// that asset for the assignment calls below.
		ContextAnlDlg anlage = ctrlAnl.createAnlContext(dc.user.getManHH(), null, true, false, true, false, 4, "Dialog", true, false, false);
		XML.mapAnlDta2Atf(server, anlage.mAtf);
		Vector<DtaInv> zuordnen = new Vector<>();
		zuordnen.add((DtaInv) inv.inv.clone());
		// A1 gets the status X here. Later A2 gets K with B1 and A3 gets F with B2, and the
		// searches at the end tell the three apart by exactly these statuses.
		ctrlAnl.setZuordnungStatus(zuordnen, anlage.mAtf, "", "X", true, true);
		// Counting and checking run inside invWhere so that the where clauses they produce can be
		// inspected afterwards.
		List<String> where = invWhere(() -> {
			assertEquals(1, ctrlAnl.getInventarCount(server));
			assertEquals("1 Zuordnungen geprüft, alle gültig.", ctrlAnl.checkZuordnungen(mock(B2ProgressBar.class), new Object[] { null }));
		});
		// Anwendung und Schlüssel der Anlage gehen als Werte, nicht in der Klausel
		String key = ctrlAnl.getAnlBarcode(server);
		assertTrue(where.stream().noneMatch(w -> w.contains("sap3") || w.contains(key)), key + " " + where);

		// With the shorter prefix Abt both assets match, so the export reports 2.
		select.contextAnlSKey.mAtf.get("A04").setStringValue("Abt");
		String datei = dir.resolve("anlagen.xlsx").toString();
		assertEquals("2 Anlagen nach " + datei + " exportiert.",
				CtrlSelect.exportAnlagegueter(mock(B2ProgressBar.class), new Object[] { datei, select.contextAnlSKey.mAtf }));

		// Suche und Stapel nach Zuordnung: A1 einzeln, A2 gekoppelt zugeordnet
		select.invKey.nummer.setContent("A2");
		act(select, "INEU");
		ContextInv gekoppelt = top();
		gekoppelt.inv.data.bez.setContent("Switch");
		act(gekoppelt, "IWRT");
		Vector<DtaInv> koppeln = new Vector<>();
		koppeln.add((DtaInv) gekoppelt.inv.clone());
		ctrlAnl.setZuordnungStatus(koppeln, anlage.mAtf, "B1", "K", true, false);
		// A1 and A2 go onto the server stack, while A3 is not yet written. SANZ then shows the
		// stack filtered by the selected assignment: X yields A1 and K yields A2.
		sp().getInventarService().addToStapel(dc.user.getUser(), dc.user.getBuckrParams(), List.of("A1", "A2"));
		select.suchArt.setContent(SuchArt.A.getCaption());
		select.zuordnung.setContent(Zuordnung.X.getCaption());
		act(select, "ISUC");
		ContextInvQry einzeln = assertInstanceOf(ContextInvQry.class, top(), window.getStatusText());
		assertEquals(List.of("A1"), nummern(einzeln));
		// The application id sap3 must not appear literally in the where clause of the search.
		assertFalse(einzeln.invSKey01.whereKlausel.toString().contains("sap3"), einzeln.invSKey01.whereKlausel.toString().trim());
		window.popContext();
		act(select, "SANZ");
		assertEquals(List.of("A1"), nummern(assertInstanceOf(ContextInvQry.class, top(), window.getStatusText())));
		window.popContext();
		select.zuordnung.setContent(Zuordnung.K.getCaption());
		act(select, "SANZ");
		assertEquals(List.of("A2"), nummern(assertInstanceOf(ContextInvQry.class, top(), window.getStatusText())));

		// der Anwendung zugeordnet, aber (noch) ohne Anlagegut
		window.popContext();
		select.invKey.nummer.setContent("A3");
		act(select, "INEU");
		ContextInv ohneAnlage = top();
		ohneAnlage.inv.data.bez.setContent("Monitor");
		act(ohneAnlage, "IWRT");
		Vector<DtaInv> vorgemerkt = new Vector<>();
		vorgemerkt.add((DtaInv) ohneAnlage.inv.clone());
		// Status F for A3. The ISUC search with Zuordnung F must then return only A3.
		ctrlAnl.setZuordnungStatus(vorgemerkt, anlage.mAtf, "B2", "F", true, false);
		// Pops however many contexts the item dialogs left above the selection, so the next action
		// runs on the selection.
		while (top() != select)
			window.popContext();
		select.zuordnung.setContent(Zuordnung.F.getCaption());
		act(select, "ISUC");
		assertEquals(List.of("A3"), nummern(assertInstanceOf(ContextInvQry.class, top(), window.getStatusText())));
	}

	static List<String> nummern(ContextInvQry qry) {
		// Collects the trimmed key numbers of the result rows in the iteration order of the result
		// map.
		return qry.result.keySet().stream().map(i -> i.pKey.nummer.toString().trim()).collect(Collectors.toList());
	}
}
