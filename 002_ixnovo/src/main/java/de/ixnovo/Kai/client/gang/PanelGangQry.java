/*
 * Lists every gang of the inventory from GangCache, in the order the cache returns them, and
 * remembers the one with an empty gang number as context.globalGang. The buttons depend on the
 * inventory status and on whether a row is selected. When context.contextGangStatus is set, its
 * status panel is built and registered inside this screen, so a rebuild shows or hides it.
 */
package de.ixnovo.Kai.client.gang;

import java.awt.Color;

import javax.swing.border.LineBorder;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText2;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollZeilePanel;

/**
 * Die Gaenge einer Inventur mit Personen und Status; darunter das eingeblendete Status-Panel.
 * @category GUI
 */
public class PanelGangQry extends B2CustMainPanel {

	static int[] myColumns = { 2, 10, 1, 22, 1, 22, 1, 22, 1, 16, 2 };
	/**
	 * Index 4 (height 100) holds the scroll panel at y = 4.
	 */
	static int[] myRows = { 3, 8, 3, 8, 100, 3, 1, 8, 8, 3, 1, 2 };

	public PanelGangQry(ContextGangQry context) {
		super(myRows, myColumns, context);
		DialogController dc = (DialogController) context.controller;
		// Const.inventurStatus is indexed by the status value, which must lie within that array.
		registerItem(new B2CustLabelText(1, 1, 7, 1, "Inventur " + context.abiStamm.pKey.abinummer.toString().trim() + " - "
				+ context.abiStamm.data.bezeichnung.toString().trim() + " (" + Const.inventurStatus[context.abiStamm.data.status.getContent()] + ")", 1, context));

		registerItem(new B2CustPlainText(1, 3, 1, 1, "Gang", 1, context));
		registerItem(new B2CustPlainText(3, 3, 1, 1, "Ansager", 1, context));
		registerItem(new B2CustPlainText(5, 3, 1, 1, "Aufschreiber", 1, context));
		registerItem(new B2CustPlainText(7, 3, 1, 1, "Kontrolleur", 1, context));
		registerItem(new B2CustPlainText(9, 3, 1, 1, "Status", 1, context));
		B2CustScrollAndSlidePanel scroll = registerItem("pnlGaenge", new B2CustScrollAndSlidePanel(1, 4, 9, 1, new int[] { 1 }, new int[] { 1 }, 12, 1, context));
		int row = 0;
		boolean gerade = true;
		for (DtaGang gang : dc.cacheManager.get(GangCache.class).getAll(context.abiStamm.pKey).values()) {
			// Assigned here but never cleared, so the field keeps any earlier value when no gang
			// has an empty number.
			if (gang.pKey.gangnr.isContentEmpty())
				context.globalGang = gang;
			scroll.registerItem(new Zeile(row++, gerade = !gerade, gang, context)).defineAction("GOGO;GO");
		}
		// At least the 12 rows given to the constructor.
		scroll.setRows(Math.max(row, 12));
		scroll.setBorder(new LineBorder(Color.darkGray));
		scroll.setSelectedItem(context.selectedItem);

		registerItem(new B2CustHorizontalLine(1, 6, 9, context));
		// Only an inventory whose status is below 4 offers a new gang.
		boolean laeuft = context.abiStamm.data.status.getContent() < 4;
		if (laeuft)
			registerItem("btnNeu", new B2CustButton(1, 7, 1, 1, "Neuer Gang", 3, 1, context)).defineAction("INEU");
		// Anzeigen, Status and Räume need a selected row.
		if (context.selectedItem != null) {
			registerItem("btnAnzeigen", new B2CustButton(3, 7, 1, 1, "Anzeigen", 3, 1, context)).defineAction("IANZ");
			registerItem("btnStatus", new B2CustButton(5, 7, 1, 1, "Status", 3, 1, context)).defineAction("ISTA");
			registerItem("btnRaeume", new B2CustButton(7, 7, 1, 1, "Räume", 3, 1, context)).defineAction("IRAUM");
		}
		// Same IDRU action either way; only the label changes, to "Personalplan" when nothing is
		// selected.
		registerItem("btnDrucken", new B2CustButton(9, 7, 1, 1, context.selectedItem == null ? "Personalplan" : "Drucken", 3, 1, context)).defineAction("IDRU");
		if (context.contextGangStatus != null)
			registerItem(new PanelGangStatus(context.contextGangStatus));
		registerItem("btnSchliessen", new B2CustButton(9, 11, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");
		context.setCaption("Inventur-Gänge");
	}

	static class Zeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;
		static int[] rows = { 8 };
		static int[] cols = { 10, 1, 22, 1, 22, 1, 22, 1, 16 };

		Zeile(int y, boolean gerade, DtaGang gang, ContextGangQry context) {
			super(0, y, 1, 1, rows, cols, gerade, gang, context);
			// An empty gang number shows as "(alle)"; the status column indexes Const.gangStatus
			// by the status value.
			registerItem(new B2CustPlainText2(0, 0, 1, 1, gang.pKey.gangnr.isContentEmpty() ? "(alle)" : gang.pKey.gangnr.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(2, 0, 1, 1, gang.data.ansager.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(4, 0, 1, 1, gang.data.aufschreiber.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(6, 0, 1, 1, gang.data.kontrolleur.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(8, 0, 1, 1, Const.gangStatus[gang.data.status.getContent()], 1, context));
		}
	}
}
