/*
 * Builds the filter choice screen from a ContextFilterQry: a heading with the work mode, one
 * clickable row per filter in a scroll panel, and the Starten and Schließen buttons. The panel
 * only registers action codes: "GOGO;GO" on each row, "GOGO" on Starten and "UP" on Schließen.
 */
package de.ixnovo.Kai.client.filter;

import java.awt.Color;

import javax.swing.border.LineBorder;

import de.ixnovo.Kai.filterCtrl.DtaFilter;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText2;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollZeilePanel;

/**
 * Liste der Filter: Klick waehlt, Doppelklick oder "Starten" startet den Filter.
 * @category GUI
 */
public class PanelFilterQry extends B2CustMainPanel {

	/**
	 * Relative widths of the seven grid columns and heights of the seven rows. The filter list
	 * spans columns 1 to 5 in row 3, the tallest row.
	 */
	static int[] myColumns = { 2, 25, 1, 50, 1, 15, 2 };
	static int[] myRows = { 3, 8, 3, 60, 3, 8, 2 };

	public PanelFilterQry(ContextFilterQry context) {
		super(myRows, myColumns, context);
		registerItem(new B2CustLabelText(1, 1, 3, 1, context.workMode + " - Filter auswählen", 1, context));
		context.scrollPanel = registerItem("pnlFilter", new B2CustScrollAndSlidePanel(1, 3, 5, 1, new int[] { 1 }, new int[] { 1 }, 10, 1, context));
		int row = 0;
		// gerade is flipped before each row is built, so the first row gets false and the rows
		// then alternate.
		boolean gerade = true;
		for (DtaFilter dtaFilter : context.filterList)
			context.scrollPanel.registerItem(new Zeile(row++, gerade = !gerade, dtaFilter, context)).defineAction("GOGO;GO");
		// The row count given is never below ten: three filters still give 10, and twelve filters
		// give 12.
		context.scrollPanel.setRows(Math.max(row, 10));
		context.scrollPanel.setBorder(new LineBorder(Color.darkGray));
		context.scrollPanel.setSelectedItem(context.selectedItem);
		// Starten exists only when a filter was already selected when the panel was built. With
		// none selected, only Schließen is offered.
		if (context.selectedItem != null)
			registerItem("btnStarten", new B2CustButton(3, 5, 1, 1, "Starten", 3, 1, context)).defineAction("GOGO");
		registerItem("btnSchliessen", new B2CustButton(5, 5, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");
		context.setCaption(context.workMode);
	}

	static class Zeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;
		static int[] rows = { 8 };
		static int[] cols = { 25, 1, 50 };

		Zeile(int y, boolean gerade, DtaFilter dtaFilter, ContextFilterQry context) {
			super(0, y, 1, 1, rows, cols, gerade, dtaFilter, context);
			// Each row shows the filter name in column 0 and its description in column 2, with
			// column 1 as a gap.
			registerItem(new B2CustPlainText2(0, 0, 1, 1, dtaFilter.name.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(2, 0, 1, 1, dtaFilter.bezeichnung.toString().trim(), 1, context));
		}
	}
}
