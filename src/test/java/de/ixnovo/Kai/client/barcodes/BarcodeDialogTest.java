/*
 * Checks barcode label output in a Buchungskreis 0002 with StandardPattern numbers. A label type
 * @Datei, a layout writing into the temp directory and two positions are put into the caches. Then
 * the selection computes a number range, a marked row of an item search is written to a file, and
 * a stack display offers its entries for labels. The item number is computed once with its check
 * digit and reused for the file line and the stack.
 */
package de.ixnovo.Kai.client.barcodes;

import static de.ixnovo.Kai.testsupport.KaiClientTestContext.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.mock;

import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.cache.EtiLayCache;
import de.ixnovo.Kai.cache.EtiPosCache;
import de.ixnovo.Kai.cache.EtiTypCache;
import de.ixnovo.Kai.client.inventar.ContextInv;
import de.ixnovo.Kai.client.inventar.ContextInvQry;
import de.ixnovo.Kai.client.inventar.PanelInvQry;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.formatter.StandardPattern;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.testsupport.KaiClientTestContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Barcode-Etiketten im Client ohne Bildschirm, in einem Buchungskreis mit Prüfziffern: ein
 * Nummernkreis der Auswahl, markierte Zeilen einer Suche in eine Datei (@Datei) und der Stapel.
 */
class BarcodeDialogTest {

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

	@Test
	void nummernkreisMarkierteZeilenInDateiStapel() throws Throwable {
		Buchungskreis bk = sp().getMandantenService().getBuchungskreisParams(dc.user.getUser(),
				sp().getMandantenService().getBuchungskreis(dc.user.getUser(), "001", "0000"));
		// Clearing the id and changing buckr stores the copied parameters of 0000 as Buchungskreis
		// 0002, which then gets the StandardPattern format.
		bk.setId(null);
		bk.setBuckr("0002");
		bk.setInvnumformatclass(StandardPattern.class.getName());
		sp().getMandantenService().saveBuchungskreis(dc.user.getUser(), bk);
		ContextSelect select = select("001", "0002");
		dc.user.getRightsFor(dc.con, dc.user.getMandant(), dc.user.getBuckr()); // wie UserSession.setMandant

		// Etikettentyp @Datei mit Layout (Ordner) und den Positionen Barcode und Bezeichnung
		DtaEtiTyp typ = new DtaEtiTyp();
		typ.pKey.manHH.copyFrom(dc.user.getManHH());
		typ.pKey.etityp.setContent("@Datei");
		dc.cacheManager.get(EtiTypCache.class).insert(typ);
		DtaEtiLay lay = new DtaEtiLay();
		lay.pKey.etiTypPKey.copyFrom(typ.pKey);
		lay.pKey.etilay.setContent("Liste");
		lay.data.invetikett.setTrue();
		lay.data.ordner.setContent(dir.toString());
		lay.data.dateiname.setContent("etiketten");
		dc.cacheManager.get(EtiLayCache.class).insert(lay);
		String[] formeln = { "@BARCODE", "@BEZ" };
		// Each formula becomes a position whose ypos is its index, so @BARCODE is position 0 and
		// @BEZ position 1. The file line later holds them in this order, separated by a semicolon.
		for (int i = 0; i < formeln.length; i++) {
			DtaEtiPos pos = new DtaEtiPos();
			pos.pKey.etiLayPKey.copyFrom(lay.pKey);
			pos.pKey.ypos.setContent(i);
			pos.data.formel.setContent(formeln[i]);
			dc.cacheManager.get(EtiPosCache.class).insert(pos);
		}

		// Nummernkreis der Auswahl: Prüfziffer, alle Nummern im Format
		select.barCodeNum.fromExternalString("000003000");
		act(select, "BAR");
		assertEquals("7", select.barCodePz.toString().trim());
		select.barCodeCount.setContent(3);
		act(select, "PRNBAR");
		ContextBarcodes bereich = top();
		assertEquals(List.of("0000030007", "0000030015", "0000030023"), bereich.barcodes);
		window.popContext();

		// markierte Zeile einer Suche in die Datei
		String nummer = Methods.calcCheckSum("0000020000");
		select.invKey.nummer.fromExternalString(nummer);
		act(select, "INEU");
		ContextInv inv = top();
		inv.inv.data.bez.setContent("Stuhl");
		act(inv, "IWRT");
		act(select, "ISUC");
		ContextInvQry qry = top();
		// The panel is built only for its link with the query context; the row selection on the
		// next line goes through qry.scrollPanel.
		new PanelInvQry(qry);
		qry.scrollPanel.setSelectedItem(qry.result.keySet().iterator().next());
		act(qry, "BARC");
		ContextBarcodes markiert = top();
		// The type is chosen first and CHANY runs for it; only after that is the first layout
		// taken from etiLayList.
		markiert.etiTyp = markiert.etiTypList.iterator().next();
		act(markiert, "CHANY");
		markiert.etiLay = markiert.etiLayList.iterator().next();
		// Called directly rather than through an action. The arguments are the barcode context,
		// the current number formatter, the chosen layout, the target file in the temp directory,
		// a false flag and the context's mandant data.
		CtrlBarcodes.erstelleBarcodeDatei(mock(B2ProgressBar.class), new Object[] { markiert, InvNumFormatterFactory.getInstance().getFormatter(),
				markiert.etiLay, dir.resolve("etiketten.txt").toString(), false, markiert.dtaMandant });
		assertEquals(List.of(nummer + ";Stuhl"), Files.readAllLines(dir.resolve("etiketten.txt")));
		// The two pops remove the barcode context and the search result, which makes the selection
		// current again.
		window.popContext();
		window.popContext();

		// Stapel einer Inventarsuche: alle Einträge des Stapels
		sp().getInventarService().addToStapel(dc.user.getUser(), dc.user.getBuckrParams(), List.of(nummer));
		act(select, "ICLR"); // liest den Stapel neu
		act(select, "SANZ");
		new PanelInvQry(top());
		// BARC on the stack display must take every stack entry. This shows in stapelReq STQY and
		// in the single number added above.
		act(top(), "BARC");
		ContextBarcodes stapel = top();
		assertEquals("STQY", stapel.stapelReq);
		assertEquals(List.of(nummer), stapel.barcodes);
	}
}
