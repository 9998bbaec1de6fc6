/*
 * Lists the asset tableaus in context.tableaus as rows of a scroll panel, one Zeile per tableau
 * showing name, description, application, mode and version. Buttons below offer new, show, change,
 * delete, print and close. The scroll panel is stored in context.scrollPanel, and its selection is
 * set from context.selectedItem. Buttons that need a selection are locked when there is none.
 */
package de.ixnovo.Kai.client.anl;

import java.awt.Color;

import javax.swing.border.LineBorder;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText2;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollZeilePanel;

/**
 * Liste der Anlagen-Tableaus des Buchungskreises.
 * @category GUI
 */
public class PanelAnlTabQry extends B2CustMainPanel {

	static int[] myColumns = { 2, 14, 1, 30, 1, 24, 1, 14, 1, 14, 2 };
	static int[] myRows = { 3, 8, 3, 8, 100, 3, 1, 8, 8, 2 };

	public PanelAnlTabQry(ContextAnlTabQry context) {
		super(myRows, myColumns, context);
		registerItem(new B2CustLabelText(1, 1, 9, 1, "Anlagen-Tableaus", 1, context));
		registerItem(new B2CustPlainText(1, 3, 1, 1, "Tableau", 1, context));
		registerItem(new B2CustPlainText(3, 3, 1, 1, "Bezeichnung", 1, context));
		registerItem(new B2CustPlainText(5, 3, 1, 1, "Anwendung", 1, context));
		registerItem(new B2CustPlainText(7, 3, 1, 1, "Modus", 1, context));
		registerItem(new B2CustPlainText(9, 3, 1, 1, "Version", 1, context));
		// The rows below are registered on this scroll panel, not on the main panel.
		context.scrollPanel = registerItem("pnlTableaus", new B2CustScrollAndSlidePanel(1, 4, 9, 1, new int[] { 1 }, new int[] { 1 }, 12, 1, context));
		int row = 0;
		// The flag is flipped before each use, so the first row gets false and the rows then
		// alternate.
		boolean gerade = true;
		for (DtaAnlTab tab : context.tableaus)
			context.scrollPanel.registerItem(new Zeile(row++, gerade = !gerade, tab, context)).defineAction("GOGO;GO");
		// At least 12 rows are laid out: 5 tableaus give 12 rows and 20 give 20.
		context.scrollPanel.setRows(Math.max(row, 12));
		context.scrollPanel.setBorder(new LineBorder(Color.darkGray));
		context.scrollPanel.setSelectedItem(context.selectedItem);

		registerItem(new B2CustHorizontalLine(1, 6, 9, context));
		// Neu and Schließen stay usable without a selection; the other four buttons need one.
		boolean gewaehlt = context.selectedItem != null;
		registerItem("btnNeu", new B2CustButton(1, 7, 1, 1, "Neu", 3, 1, context)).defineAction("INEU");
		registerItem("btnAnzeigen", new B2CustButton(3, 7, 1, 1, "Anzeigen", 3, 1, context)).defineAction("IANZ").sperren(!gewaehlt);
		registerItem("btnAendern", new B2CustButton(5, 7, 1, 1, "Ändern", 3, 1, context)).defineAction("IAEN").sperren(!gewaehlt);
		registerItem("btnLoeschen", new B2CustButton(7, 7, 1, 1, "Löschen", 3, 1, context)).defineAction("IDEL").sperren(!gewaehlt);
		registerItem("btnDrucken", new B2CustButton(1, 8, 1, 1, "Drucken", 3, 1, context)).defineAction("DRUC").sperren(!gewaehlt);
		registerItem("btnSchliessen", new B2CustButton(9, 8, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");
		context.setCaption("Anlagen-Tableaus");
	}

	static class Zeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;

		Zeile(int y, boolean gerade, DtaAnlTab tab, ContextAnlTabQry context) {
			// The column widths repeat myColumns without its two outer margins, so the row cells
			// line up under the header texts.
			super(0, y, 1, 1, new int[] { 8 }, new int[] { 14, 1, 30, 1, 24, 1, 14, 1, 14 }, gerade, tab, context);
			String applid = tab.data.applid.toString().trim();
			// An application id missing from Const.anlBuNames is shown as the raw id.
			String name = Const.anlBuNames.get(applid);
			registerItem(new B2CustPlainText2(0, 0, 1, 1, tab.pKey.tabname.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(2, 0, 1, 1, tab.data.bezeichnung.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(4, 0, 1, 1, name == null ? applid : name, 1, context));
			registerItem(new B2CustPlainText2(6, 0, 1, 1, tab.data.applmode.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(8, 0, 1, 1, tab.data.version.toString().trim(), 1, context));
		}
	}
}
