/*
 * Builds the aisle-selection screen entirely from `ContextGangSelect`. It shows optional client
 * and posting-area combos, a device combo, a scrolling list with one `Zeile` per `DtaGang`, and a
 * row of action buttons. The scroll panel it creates is stored back into `context.scrollPanel`,
 * and the previous selection is restored on it. Combos fire IHAUS or SLCT, list rows fire
 * "GOGO;GO", and buttons fire ISLC, GANG, KONT, STAT, the file actions and UP. The three buttons
 * that act on one aisle exist only while `context.selectedItem` is set.
 */
package de.ixnovo.Kai.client.gang;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.border.LineBorder;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustComboBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText2;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollZeilePanel;

/**
 * Auswahl eines Inventur-Gangs: Mandant/Buchungskreis (abgekoppelt), Geraet, die Gaenge der
 * laufenden Inventuren und die Aktionen Erfassen, Anzeigen, Kontrollzahl, Statistik.
 * @category GUI
 */
public class PanelGangSelect extends B2CustMainPanel {

	/**
	 * Content columns are 1, 3, 5, 7 and 9; `Zeile.cols` repeats widths 1 to 9 so row cells line
	 * up under the headers.
	 */
	static int[] myColumns = { 2, 18, 1, 25, 1, 25, 1, 16, 1, 16, 2 };
	static int[] myRows = { 3, 8, 8, 8, 3, 8, 100, 3, 1, 8, 8, 2 };

	public PanelGangSelect(ContextGangSelect context) {
		super(myRows, myColumns, context);
		registerItem(new B2CustLabelText(1, 1, 5, 1, "Inventur-Gänge", 1, context));

		// The client and posting-area combos appear only in detached mode and only when at least
		// one client record exists; checking for null first keeps `isEmpty` from being called on
		// null.
		if (DialogController.abgekoppelt && context.manMap != null && !context.manMap.isEmpty()) {
			Map<String, String> mandanten = new LinkedHashMap<String, String>();
			// Keys are the untrimmed client keys, matching the value held in `dtaManHH.mandant`;
			// the `LinkedHashMap` keeps the order of `manMap`.
			for (DtaMandant m : context.manMap.values())
				mandanten.put(m.pKey.getMandant(), m.pKey.getMandant().trim() + " - " + m.data.bezeichnung.toString().trim());
			Map<String, String> bks = new LinkedHashMap<String, String>();
			// Posting areas are listed only for the currently chosen client; when `bucKrMap` has
			// no entry for it, the combo is filled with an empty map.
			if (context.bucKrMap.get(context.dtaManHH.getMandant()) != null)
				for (DtaMandant b : context.bucKrMap.get(context.dtaManHH.getMandant()).values())
					bks.put(b.pKey.getBucKr(), b.pKey.getBucKr().trim() + " - " + b.data.bezeichnung.toString().trim());
			registerItem(new B2CustPlainText(1, 2, 1, 1, "Mandant", 1, context));
			registerItem("cbxMandant", new B2CustComboBox(3, 2, 1, 1, context.dtaManHH.mandant, 1, context)).fuellen(mandanten).defineAction("IHAUS");
			registerItem("cbxBuchungskreis", new B2CustComboBox(5, 2, 1, 1, context.dtaManHH.haushalt, 1, context)).fuellen(bks).defineAction("IHAUS");
		}
		registerItem(new B2CustPlainText(1, 3, 1, 1, "Gerät", 1, context));
		// Changing the device fires SLCT.
		registerItem("cbxResourceid", new B2CustComboBox(3, 3, 1, 1, context.resourceid, 1, context)).fuellen(context.availableResID, true).defineAction("SLCT");

		registerItem(new B2CustPlainText(1, 5, 1, 1, "Inventur / Gang", 1, context));
		registerItem(new B2CustPlainText(3, 5, 1, 1, "Ansager", 1, context));
		registerItem(new B2CustPlainText(5, 5, 1, 1, "Aufschreiber", 1, context));
		registerItem(new B2CustPlainText(7, 5, 1, 1, "Gerät", 1, context));
		registerItem(new B2CustPlainText(9, 5, 1, 1, "Status", 1, context));
		// The list spans columns 1 to 9 in row 6, the 100-unit row, and is kept in the context so
		// code holding the context can reach it.
		context.scrollPanel = registerItem("pnlGaenge", new B2CustScrollAndSlidePanel(1, 6, 9, 1, new int[] { 1 }, new int[] { 1 }, 12, 1, context));
		int row = 0;
		// `gerade` is flipped before each row is built, so rows 0, 1 and 2 get false, true and
		// false, giving alternating shading.
		boolean gerade = true;
		for (DtaGang gang : context.gaenge)
			context.scrollPanel.registerItem(new Zeile(row++, gerade = !gerade, gang, context)).defineAction("GOGO;GO");
		// At least 12 rows are reserved: 5 aisles give `setRows(12)`, 20 aisles give
		// `setRows(20)`.
		context.scrollPanel.setRows(Math.max(row, 12));
		context.scrollPanel.setBorder(new LineBorder(Color.darkGray));
		context.scrollPanel.setSelectedItem(context.selectedItem);

		registerItem(new B2CustHorizontalLine(1, 8, 9, context));
		// Erfassen, Gang anzeigen and Kontrollzahl need a chosen aisle; Statistik and Schließen
		// are always shown.
		if (context.selectedItem != null) {
			registerItem("btnErfassen", new B2CustButton(1, 9, 1, 1, "Erfassen", 3, 1, context)).defineAction("ISLC");
			registerItem("btnGang", new B2CustButton(3, 9, 1, 1, "Gang anzeigen", 3, 1, context)).defineAction("GANG");
			registerItem("btnKontrollzahl", new B2CustButton(5, 9, 1, 1, "Kontrollzahl", 3, 1, context)).defineAction("KONT");
		}
		registerItem("btnStatistik", new B2CustButton(7, 9, 1, 1, "Statistik", 3, 1, context)).defineAction("STAT");
		// File export and import exist only in detached mode; their action names begin with "!".
		if (DialogController.abgekoppelt) {
			registerItem("btnExport", new B2CustButton(1, 10, 1, 1, "Datei-Export", 3, 1, context)).defineAction("!fileExport");
			registerItem("btnImport", new B2CustButton(3, 10, 1, 1, "Datei-Import", 3, 1, context)).defineAction("!fileImport");
		}
		registerItem("btnSchliessen", new B2CustButton(9, 10, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");
		context.setCaption("Inventur-Gänge");
	}

	/**
	 * One line of the aisle list, bound to a single `DtaGang`.
	 */
	static class Zeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;
		static int[] rows = { 8 };
		static int[] cols = { 18, 1, 25, 1, 25, 1, 16, 1, 16 };

		Zeile(int y, boolean gerade, DtaGang gang, ContextGangSelect context) {
			// The aisle is handed to the base row panel as its data item together with the row
			// index and shading flag.
			super(0, y, 1, 1, rows, cols, gerade, gang, context);
			// Cells sit in the even columns 0 to 8 of this row, which match header columns 1 to 9
			// of the outer grid.
			registerItem(new B2CustPlainText2(0, 0, 1, 1, gang.pKey.abikey.abinummer.toString().trim() + " / " + gang.pKey.gangnr.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(2, 0, 1, 1, gang.data.ansager.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(4, 0, 1, 1, gang.data.aufschreiber.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(6, 0, 1, 1, gang.data.resourceid.toString().trim(), 1, context));
			// As with room status, the status code indexes `Const.gangStatus` directly and must
			// lie inside that array.
			registerItem(new B2CustPlainText2(8, 0, 1, 1, Const.gangStatus[gang.data.status.getContent()], 1, context));
		}
	}
}
