package de.ixnovo.Kai.client.anl;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.mock;

import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.inventar.ContextInv;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.client.select.CtrlSelect;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * C4: Anlagegüter der Anlagenbuchhaltung (Stand-in der Anbindung sap3) im Client ohne Bildschirm:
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
		ContextSelect select = select("001", "0000");
		assertTrue(AnlBuProxy.getInstance().isInitialized());

		// Anlagen des Stand-ins (Daten des Hosts)
		CtrlAnl ctrlAnl = KaiClient.getInstance().getCtrlAnl();
		for (String bez : new String[] { "AbtServer", "AbtDrucker" }) {
			ContextAnlDlg neu = ctrlAnl.createAnlContext(dc.user.getManHH(), null, true, false, true, false, 4, "Dialog", true, false, false);
			neu.mAtf.get("A01").setStringValue("0000");
			neu.mAtf.get("A04").setStringValue(bez);
			assertEquals(0, AnlBuProxy.getInstance().anfragen3("ANLPUT", "IWRT", AnlBuProxy.getInstance().createPutReq(neu.mAtf),
					AnlBuProxy.getInstance().createPutResp()), AnlBuProxy.getInstance().getMessage());
		}

		select.contextAnlSKey.mAtf.get("A04").setStringValue("AbtServ");
		act(select, "ASUC");
		ContextAnlQry anlagen = top();
		assertEquals(1, anlagen.result.size());
		B3DataGroupItem server = (B3DataGroupItem) anlagen.result.get(0);
		window.popContext();

		// ein Inventargut der Anlage zuordnen (wie die Überleitung)
		select.invKey.nummer.setContent("A1");
		act(select, "INEU");
		ContextInv inv = top();
		inv.inv.data.bez.setContent("Server Rack");
		act(inv, "IWRT");
		ContextAnlDlg anlage = ctrlAnl.createAnlContext(dc.user.getManHH(), null, true, false, true, false, 4, "Dialog", true, false, false);
		XML.mapAnlDta2Atf(server, anlage.mAtf);
		Vector<DtaInv> zuordnen = new Vector<>();
		zuordnen.add((DtaInv) inv.inv.clone());
		ctrlAnl.setZuordnungStatus(zuordnen, anlage.mAtf, "", "X", true, true);
		assertEquals(1, ctrlAnl.getInventarCount(server));
		assertEquals("1 Zuordnungen geprüft, alle gültig.", ctrlAnl.checkZuordnungen(mock(B2ProgressBar.class), new Object[] { null }));

		select.contextAnlSKey.mAtf.get("A04").setStringValue("Abt");
		String datei = dir.resolve("anlagen.xlsx").toString();
		assertEquals("2 Anlagen nach " + datei + " exportiert.",
				CtrlSelect.exportAnlagegueter(mock(B2ProgressBar.class), new Object[] { datei, select.contextAnlSKey.mAtf }));
	}
}
