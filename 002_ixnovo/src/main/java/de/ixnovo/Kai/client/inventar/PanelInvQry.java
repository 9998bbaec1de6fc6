/*
 * Builds the result screen of an inventory search or of the batch from a ContextInvQry: a heading,
 * one line per search condition, a count line, column headers, a scroll list with one Zeile per
 * DtaInv key of context.result, and a button row. The running counter y moves down one grid row
 * after each full-width line, so every later element lands lower by the number of search
 * conditions. The constructor stores the list panel in context.scrollPanel and puts
 * context.selectedItem back on it. Which buttons appear depends on context.showMoreButton and the
 * parameter "NeuDruck".
 */
package de.ixnovo.Kai.client.inventar;

import java.awt.Color;
import java.util.Map;

import javax.swing.border.LineBorder;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText2;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollZeilePanel;

/**
 * Ergebnisliste einer Inventarsuche bzw. des Stapels: die Suchbedingungen, die gefundenen
 * Inventargueter (Doppelklick oeffnet, Strg-Klick markiert fuer die Etiketten) und weitere Seiten.
 * @category GUI
 */
public class PanelInvQry extends B2CustMainPanel {

	/**
	 * Content sits at the odd indexes 1, 3, 5, 7 and 9, and the entries of width 1 or 2 between
	 * them are gaps, which is why elements below use x = 1, 3, 5, 7, 9 and a span of 9 for full
	 * width.
	 */
	static int[] myColumns = { 2, 18, 1, 30, 1, 16, 1, 16, 1, 16, 2 };
	static int[] myRows = { 3, 8 };

	public PanelInvQry(ContextInvQry context) {
		super(myRows, myColumns, context);
		int y = 1;
		registerItem(new B2CustLabelText(1, y++, 5, 1, context.isStapel ? "Stapel" : "Suchergebnis", 1, context));
		// Each condition fills one row: its key in column 1, its value spanning columns 3 to 9;
		// rows follow the map's iteration order.
		for (Map.Entry<String, String> e : context.whereLines.entrySet()) {
			registerItem(new B2CustPlainText(1, y, 1, 1, e.getKey(), 1, context));
			registerItem(new B2CustPlainText(3, y++, 7, 1, e.getValue(), 1, context));
		}
		// With listedRecordCount 50 and totalRecordCount 120 this reads "50 von 120 Inventargütern
		// angezeigt".
		registerItem(new B2CustPlainText(1, y++, 5, 1,
				context.listedRecordCount + " von " + context.totalRecordCount + " Inventargütern angezeigt", 1, context));
		registerItem(new B2CustHorizontalLine(1, y++, 9, context));

		registerItem(new B2CustPlainText(1, y, 1, 1, "Nummer", 1, context));
		registerItem(new B2CustPlainText(3, y, 1, 1, "Bezeichnung", 1, context));
		registerItem(new B2CustPlainText(5, y, 1, 1, "Typ", 1, context));
		registerItem(new B2CustPlainText(7, y, 1, 1, "Standort", 1, context));
		registerItem(new B2CustPlainText(9, y++, 1, 1, "Org.-Einheit", 1, context));

		context.scrollPanel = registerItem("pnlInventare", new B2CustScrollAndSlidePanel(1, y++, 9, 1, new int[] { 1 }, new int[] { 1 }, 16, 1, context));
		int row = 0;
		boolean gerade = true;
		// gerade is flipped before each use, so the first row gets false, the second true, and so
		// on alternately; every row carries the action "GOGO;GO".
		for (DtaInv inv : context.result.keySet())
			context.scrollPanel.registerItem(new Zeile(row++, gerade = !gerade, inv, context)).defineAction("GOGO;GO");
		// setRows gets the larger of the hit count and 16, so 3 hits give 16 and 40 hits give 40.
		context.scrollPanel.setRows(Math.max(row, 16));
		context.scrollPanel.setBorder(new LineBorder(Color.darkGray));
		context.scrollPanel.setContextID("PanelInvQry_SCROL");
		context.scrollPanel.setSelectedItem(context.selectedItem);

		registerItem(new B2CustHorizontalLine(1, y++, 9, context));
		// Without showMoreButton column 1 of the button row stays empty.
		if (context.showMoreButton)
			registerItem("btnWeitere", new B2CustButton(1, y, 1, 1, "Weitere", 3, 1, context)).defineAction("MORE");
		registerItem("btnEtiketten", new B2CustButton(3, y, 1, 1, "Etiketten", 3, 1, context)).defineAction("BARC");
		registerItem("btnAnzeigen", new B2CustButton(5, y, 1, 1, "Anzeigen", 3, 1, context)).defineAction("IANZ");
		registerItem("btnAendern", new B2CustButton(7, y, 1, 1, "Ändern", 3, 1, context)).defineAction("IAEN");
		registerItem("btnSchliessen", new B2CustButton(9, y, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");
		// The print button goes one row below the others, and only when "NeuDruck" equals "true"
		// in any letter case; a missing parameter counts as "false".
		if (B2Parameter.getInstance().get("NeuDruck", "false").equalsIgnoreCase("true"))
			registerItem("btnDrucken", new B2CustButton(1, y + 1, 1, 1, "Drucken", 3, 1, context)).defineAction("DRUCK");
		context.setCaption(context.isStapel ? "Stapel" : "Inventargüter");
	}

	/** Eine Zeile der Liste. */
	static class Zeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;
		static int[] rows = { 8 };
		/**
		 * These are myColumns without the outer margins of 2, so each row cell lines up under its
		 * header; content sits at the even indexes 0 to 8.
		 */
		static int[] cols = { 18, 1, 30, 1, 16, 1, 16, 1, 16 };

		Zeile(int y, boolean gerade, DtaInv inv, ContextInvQry context) {
			super(0, y, 1, 1, rows, cols, gerade, inv, context);
			registerItem(new B2CustPlainText2(0, 0, 1, 1, inv.pKey.nummer.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(2, 0, 1, 1, inv.data.bez.toString().trim(), 1, context));
			// Parts are joined with a space and the whole is trimmed, so an empty subtype leaves
			// no trailing blank: "PC" and "" give "PC".
			registerItem(new B2CustPlainText2(4, 0, 1, 1, (inv.data.hauptTyp.toString().trim() + " " + inv.data.unterTyp.toString().trim()).trim(), 1, context));
			// Only the outer blanks are trimmed, so an empty middle part leaves a double space:
			// "A", "" and "12" give "A  12".
			registerItem(new B2CustPlainText2(6, 0, 1, 1,
					(inv.data.gebaeude.toString().trim() + " " + inv.data.etage.toString().trim() + " " + inv.data.raum.toString().trim()).trim(), 1, context));
			registerItem(new B2CustPlainText2(8, 0, 1, 1, (inv.data.orgEinheit.toString().trim() + " " + inv.data.bereich.toString().trim()).trim(), 1, context));
		}
	}
}
