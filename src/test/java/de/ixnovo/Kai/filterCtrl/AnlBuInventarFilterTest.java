/*
 * Runs filter jobs from the filter list without a window against the shared client context. One
 * test imports inventory items from a CSV file with deliberately bad rows, reads the stored item
 * back with an INVGET request and undoes the import. The other sets up the connection sap3 with a
 * dialog table and formula fields, stores two items, exports them through AnlBuWriter and checks
 * that each item got an asset key and that the asset carries the item's description and number.
 * The @AfterAll method takes the connection and dialog table off the company unit again and resets
 * AnlBuProxy.
 */
package de.ixnovo.Kai.filterCtrl;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.*;
import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.filterCtrl.writer.AnlBuWriter;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.shared.enumeration.ApplMode;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;
import de.ixnovo.Translator.CSVReader;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ohne Fenster: die Filterläufe aus filter.csv, wie sie die Auswahl startet (ZUOANL, IMINV).
 * Überleitung der offenen Inventargüter über AnlBuWriter an die Anbindung sap3 (ihr SAP ist der
 * Stand-in in stubs/), und Import von Inventargütern aus einer CSV-Datei über das Old-Kai in die
 * Derby-Datenbank mit Rücknahme. Statt der Dateiauswahl bekommt der Reader die Datei.
 */
class AnlBuInventarFilterTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Throwable {
		KaiClientTestContext.start(dir);
		// Injects the context's beans into the client singleton, whose asset control the second
		// test uses.
		ctx.getAutowireCapableBeanFactory().autowireBean(KaiClient.getInstance()); // getCtrlAnl
	}

	@AfterAll
	static void stop() throws Exception {
		// Clearing conname and dialogtab undoes the setup of zuordnungAnlagenbuchDirekt before the
		// context stops.
		Buchungskreis bk = dc.user.getBuckrParams(); // ohne Anlagenbuchhaltung, wie vorher
		bk.setConname(null);
		bk.setDialogtab(null);
		sp().getMandantenService().saveBuchungskreis(dc.user.getUser(), bk);
		AnlBuProxy.getInstance().reset();
		KaiClientTestContext.stop();
	}

	/**
	 * Polls up to 300 times 100 ms, about 30 seconds, until status is set; on timeout it returns
	 * with an empty status, so the caller's status assertion fails.
	 */
	static FilterCtrl<?> run(FilterCtrl<?> fc, String workMode) throws Exception {
		fc.process(null, workMode, null);
		for (int i = 0; i < 300 && fc.status.isEmpty(); i++)
			Thread.sleep(100);
		return fc;
	}

	static List<String> protocol(FilterCtrl<?> fc) {
		// Only the type is trimmed, so an empty key yields two spaces, as in "***  Inventarnummer
		// erforderlich.".
		return fc.protocolList.stream().map(p -> p.getType().trim() + " " + p.getKey() + " " + p.getData()).collect(Collectors.toList());
	}

	/**
	 * Builds the key from the user's company unit and the number and sends INVGET with IANZ; any
	 * non-zero return gives null, which is how a removed item is detected.
	 */
	static DtaInv inventar(String nummer) {
		B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvReq);
		B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvResp);
		DtaInv inv = new DtaInv();
		inv.pKey.manHH.copyFrom(dc.user.getManHH());
		inv.pKey.nummer.fromExternalString(nummer);
		req.pKey.copyFrom(inv.pKey);
		// A non-zero result from anfragen3 counts as not found.
		if (dc.con.anfragen3("INVGET", "IANZ", req, resp) != 0)
			return null;
		inv.copyFrom(resp.data);
		return inv;
	}

	@Test
	void inventarImportUndRuecknahme() throws Exception {
		AbstractSql sql = ctx.getBean(KaiSQLBean.class).get();
		// The rubric ALLG and the free-item definition NOTIZ give the import a free field to fill
		// from the "#NOTIZ" column.
		sql.executeUpdate("insert into rubrik (mandant, haushalt, rubrik, bezeichnung, pos, bewegung, aenderbar) values (?,?,?,?,?,?,?)", "001", "0000",
			"ALLG", "Allgemein", 1, false, true);
		sql.executeUpdate("insert into freeitemsdef (mandant, haushalt, haupttyp, untertyp, name, bezeichnung, datatyp, len, scale, rubrik, pos,"
			+ " kategorie) values (?,?,?,?,?,?,?,?,?,?,?,?)", "001", "0000", " ", " ", "NOTIZ", "Notiz", "Text", 20, 0, "ALLG", 1, "Manuell");
		mandant("001", "0000");
		// Four data rows: a valid one, one without a number, a repeat of 200001 and one whose
		// menge is "x"; the protocol expects one INS and three errors in that order.
		Path csv = Files.writeString(dir.resolve("inventar.csv"), "nummer;bezeichnung;Standort1;menge;datumZugang;#NOTIZ\n"
			+ "200001;Drehbank;;2,5;15.03.2024;Halle 3\n;ohne Nummer;;;;\n200001;doppelt;;;;\n200002;Fräse;;x;;\n");
		FilterCtrl<?> fc = FilterCtrl.createFilterCtrl(FilterCtrl.getFilterList("Inventar", "Import").get(0));
		// The reader ignores the source it is handed and always opens the temporary CSV file.
		fc.reader = new CSVReader() {
			@Override
			public boolean open(Component parent, Object source, boolean withHeadline) throws Exception {
				return super.open(parent, csv.toFile(), withHeadline);
			}
		};
		run(fc, "Import");
		assertEquals(List.of("INS 200001 Drehbank", "***  Inventarnummer erforderlich.", "*** 200001 Inventargut bereits vorhanden.",
			"*** 200002 Spalte menge: Keine gültige Zahl: x"), protocol(fc));
		DtaInv inv = inventar("200001");
		// The quantity "2,5" reads back as "2,50" with a decimal comma, and the date keeps the
		// dd.MM.yyyy form.
		assertEquals("Drehbank|2,50|15.03.2024", inv.data.bez.toString().trim() + "|" + inv.data.menge.toExternalString().trim() + "|"
			+ inv.data.datumZugang.toExternalString().trim());
		// Free-item data is stored compressed, so it is decompressed before NOTIZ is taken from
		// the XML.
		assertEquals("Halle 3", FreeItem.extractDataFromXmlString("NOTIZ", B2Utils.decompress(inv.data.freeItemsData.toString())));

		fc.process(null, "Undo", null);
		// Only 200001 was inserted, so exactly one record is taken back; the protocol is the
		// failure message.
		assertEquals("Inventar: 1 Datensätze zurückgenommen, 0 Fehler.", fc.status, protocol(fc).toString());
		assertNull(inventar("200001"));
	}

	@Test
	void zuordnungAnlagenbuchDirekt() throws Throwable {
		mandant("001", "0000");
		// Connection "SAP" of type Local for the application id sap3.
		Connection c = new Connection();
		c.setMandant("001");
		c.setBuckr("0000");
		c.setName("SAP");
		c.setBezeichnung("SAP");
		c.setApplid("sap3");
		c.setType("Local");
		sp().getConnectionService().saveConnection(dc.user.getUser(), c);
		AnlTab at = new AnlTab();
		at.setMandant("001");
		at.setBuckr("0000");
		at.setTabname("SAPDLG");
		at.setBezeichnung("SAP Dialog");
		at.setApplid("sap3");
		at.setApplmode(ApplMode.Dialog);
		// saveAnlTab returns the stored table, which replaces the local object for the field
		// lookup below.
		at = sp().getAnlagenTableauService().saveAnlTab(dc.user.getUser(), at);
		// A01 becomes the constant "1000", A04 the item description and A06 the item number; only
		// these three fields are switched to formula category with mode E.
		Map<String, String> formeln = Map.of("A01", "\"1000\"", "A04", "@BEZ", "A06", "@INVNUM");
		for (AnlTabFeldDef f : sp().getAnlagenTableauService().getAnlTabFeldDefs(dc.user.getUser(), dc.user.getBuckrParams(), at, null, true))
			if (formeln.containsKey(f.getFieldname())) {
				f.setKategorie("Formel");
				f.setFormel(formeln.get(f.getFieldname()));
				f.setModus("E");
				sp().getAnlagenTableauService().saveAnlTabFeldDef(dc.user.getUser(), f);
			}
		Buchungskreis bk = dc.user.getBuckrParams();
		// Linking connection and dialog table to the company unit makes the next select initialise
		// AnlBuProxy.
		bk.setConname("SAP");
		bk.setDialogtab("SAPDLG");
		sp().getMandantenService().saveBuchungskreis(dc.user.getUser(), bk);
		select("001", "0000");
		assertTrue(AnlBuProxy.getInstance().isInitialized());
		for (String[] i : new String[][] { { "300001", "Scanner" }, { "300002", "Plotter" } }) {
			B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
			DtaInv inv = new DtaInv();
			inv.pKey.manHH.copyFrom(dc.user.getManHH());
			inv.pKey.nummer.fromExternalString(i[0]);
			inv.data.bez.fromExternalString(i[1]);
			req.getPKeyZeile(0).copyFrom(inv.pKey);
			req.getDataZeile(0).copyFrom(inv.data);
			// Both items are written directly with INVPUT and IWRT; 0 means success, otherwise the
			// connection message is shown.
			assertEquals(0, dc.con.anfragen3("INVPUT", "IWRT", req, null), dc.con.getMessage());
		}

		// "Überleiten" wählt unter den Filtern der Zuordnung die direkte Verbindung
		FilterCtrl<?> fc = FilterCtrl.createFilterCtrl(FilterCtrl.getFilterList("Anlagenbuch;Anlagenbuch-Datei", "Export").get(0));
		assertInstanceOf(AnlBuWriter.class, fc.writer);
		// Anwendung und Musterbereich gehen als Werte, nicht in der Klausel
		List<String> where = invWhere(() -> run(fc, "Zuordnung"));
		assertTrue(where.stream().noneMatch(w -> w.contains("sap3") || w.contains("#")), where.toString());
		assertEquals("Anlagenbuch Export beendet: 2 Datensätze verarbeitet, 0 Fehler.", fc.status, protocol(fc).toString());

		for (String[] i : new String[][] { { "300001", "Scanner" }, { "300002", "Plotter" } }) {
			DtaInv inv = inventar(i[0]);
			String anlkey = inv.data.anlkey.toString().trim();
			assertEquals("sap3", inv.data.applid.toString().trim());
			// The 20-character key is "1000", a 12-character asset number and a 4-character part,
			// matching the protocol form 1000-<number>-0000.
			assertTrue(anlkey.startsWith("1000") && anlkey.length() == 20 && !inv.data.iskoppelnummer.isTrue(), anlkey);
			assertTrue(protocol(fc).contains("ZUO 1000-" + anlkey.substring(4, 16) + "-0000 1 Inventargut zugeordnet."), protocol(fc).toString());
			// die Anlage im Stand-in
			Map<String, AnlTabField> anlage = new TreeMap<>(KaiClient.getInstance().getCtrlAnl()
				.createAnlContext(dc.user.getManHH(), null, true, false, true, false, 4, "Dialog", false, false, false).mAtf);
			anlage.get("A01").setStringValue("1000");
			anlage.get("A02").setStringValue(anlkey.substring(4, 16));
			anlage.get("A03").setStringValue("0000");
			B3MessageGetResponse resp = AnlBuProxy.getInstance().createGetResp();
			// ANLGET with IANZ reads the asset; mapping the response back into the fields lets A04
			// and A06 prove the @BEZ and @INVNUM formulas, e.g. "Scanner|300001".
			assertEquals(0, AnlBuProxy.getInstance().anfragen3("ANLGET", "IANZ", AnlBuProxy.getInstance().createGetReq(anlage), resp));
			XML.mapAnlDta2Atf(resp.data, anlage);
			assertEquals(i[1] + "|" + i[0], anlage.get("A04").getStringValue().trim() + "|" + anlage.get("A06").getStringValue().trim());
		}
	}
}
