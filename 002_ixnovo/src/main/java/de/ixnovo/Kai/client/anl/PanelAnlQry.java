/*
 * Lists the found assets in a scroll panel, one row per asset showing up to six display fields.
 * Each asset row is followed by its inventory items when they are expanded. context.invLines
 * drives the expansion: a key with a null list marks a collapsed asset that has inventory, a key
 * with a list marks an expanded one, and no key means no inventory. Asset rows carry GOGO;GO and
 * inventory rows carry IGO;IGO. The button states depend on context.selectedItem.
 */
package de.ixnovo.Kai.client.anl;

import java.awt.Color;
import java.util.List;

import javax.swing.border.LineBorder;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText2;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollZeilePanel;

/**
 * Liste der gefundenen Anlagen mit den Anzeigefeldern des Dialog-Tableaus (isQueryDisplay); Anlagen
 * mit zugeordneten Inventarguetern lassen sich aufklappen (INVL).
 * @category GUI
 */
public class PanelAnlQry extends B2CustMainPanel {

	/**
	 * Caps the display fields used; extra fields from getQueryDisplayFields are ignored, and fewer
	 * leave the trailing columns empty.
	 */
	static final int SPALTEN = 6;
	/**
	 * 16-wide field columns alternate with 1-wide gaps, so field i sits at column 1+2*i; i=5 gives
	 * column 11, the last cell of the 11-wide title and scroll panel span.
	 */
	static int[] myColumns = { 2, 16, 1, 16, 1, 16, 1, 16, 1, 16, 1, 16, 2 };
	static int[] myRows = { 3, 8, 3, 8, 100, 3, 1, 8, 8, 2 };

	public PanelAnlQry(ContextAnlQry context) {
		super(myRows, myColumns, context);
		CtrlAnl ctrl = KaiClient.getInstance().getCtrlAnl();
		List<AnlTabField> spalten = ctrl.getQueryDisplayFields(context);
		// The count shows the number of results, with "+" when more can be loaded, e.g. 50 results
		// with more gives "Anlagegüter (50+)".
		registerItem(new B2CustLabelText(1, 1, 11, 1, "Anlagegüter (" + context.result.size() + (context.showMoreButton ? "+" : "") + ")", 1, context));
		for (int i = 0; i < Math.min(SPALTEN, spalten.size()); i++)
			registerItem(new B2CustPlainText(1 + 2 * i, 3, 1, 1, spalten.get(i).getBezeichnung(), 1, context));

		context.scrollPanel = registerItem("pnlAnlagen", new B2CustScrollAndSlidePanel(1, 4, 11, 1, new int[] { 1 }, new int[] { 1 }, 16, 1, context));
		// row counts asset and inventory lines together, so all scroll rows stay consecutive.
		int row = 0;
		// gerade is flipped before each use, so the first asset row gets false, the second true,
		// and so on; only asset rows alternate.
		boolean gerade = true;
		for (B3DataGroupItem anl : context.result) {
			context.scrollPanel.registerItem(new AnlZeile(row++, gerade = !gerade, anl, spalten, context)).defineAction("GOGO;GO");
			// A null list, whether the key is absent or the asset is collapsed, inserts no
			// inventory rows.
			List<DtaInv> invs = context.invLines.get(anl);
			if (invs != null)
				for (DtaInv inv : invs)
					context.scrollPanel.registerItem(new InvZeile(row++, inv, context)).defineAction("IGO;IGO");
		}
		// At least 16 rows, matching the 16 given to the scroll panel; 5 rows of data still yield
		// 16.
		context.scrollPanel.setRows(Math.max(row, 16));
		context.scrollPanel.setBorder(new LineBorder(Color.darkGray));
		// Restores the previous selection after the rows are rebuilt.
		context.scrollPanel.setSelectedItem(context.selectedItem);

		registerItem(new B2CustHorizontalLine(1, 6, 11, context));
		boolean gewaehlt = context.selectedItem != null;
		registerItem("btnAnzeigen", new B2CustButton(1, 7, 1, 1, "Anzeigen", 3, 1, context)).defineAction("IANZ").sperren(!gewaehlt);
		registerItem("btnAendern", new B2CustButton(3, 7, 1, 1, "Ändern", 3, 1, context)).defineAction("IAEN").sperren(!gewaehlt);
		// Disabled unless something is selected and it is a key of invLines, i.e. an asset that
		// has inventory.
		registerItem("btnInventare", new B2CustButton(5, 7, 1, 1, "Inventargüter", 3, 1, context)).defineAction("INVL")
				.sperren(!gewaehlt || !context.invLines.containsKey(context.selectedItem));
		// Barcodes stays enabled whether or not a row is selected.
		registerItem("btnBarcodes", new B2CustButton(7, 7, 1, 1, "Barcodes", 3, 1, context)).defineAction("BARC");
		if (context.showMoreButton)
			registerItem("btnWeitere", new B2CustButton(9, 7, 1, 1, "Weitere", 3, 1, context)).defineAction("MORE");
		registerItem("btnSchliessen", new B2CustButton(11, 7, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");
		context.setCaption("Anlagegüter");
	}

	/**
	 * One asset row; its column widths repeat the main grid's field columns without the left
	 * margin, so text at column 2*i lines up under the header at 1+2*i.
	 */
	static class AnlZeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;

		AnlZeile(int y, boolean gerade, B3DataGroupItem anl, List<AnlTabField> spalten, ContextAnlQry context) {
			super(0, y, 1, 1, new int[] { 8 }, new int[] { 16, 1, 16, 1, 16, 1, 16, 1, 16, 1, 16, 2 }, gerade, anl, context);
			for (int i = 0; i < Math.min(SPALTEN, spalten.size()); i++) {
				B2DataElementItem item = anl.deepSearchItemByName(spalten.get(i).getName());
				// A field missing from the asset leaves its cell empty.
				String text = item == null ? "" : item.toExternalString().trim();
				// Only the first cell gets a marker: "+ " for a collapsed asset with inventory, "-
				// " for an expanded one, nothing for assets absent from invLines.
				if (i == 0 && context.invLines.containsKey(anl))
					text = (context.invLines.get(anl) == null ? "+ " : "- ") + text;
				registerItem(new B2CustPlainText2(2 * i, 0, 1, 1, text, 1, context));
			}
		}
	}

	/**
	 * One inventory row, indented by the leading 2-wide column: number, description and a location
	 * built from building, floor and room.
	 */
	static class InvZeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;

		InvZeile(int y, DtaInv inv, ContextAnlQry context) {
			super(0, y, 1, 1, new int[] { 8 }, new int[] { 2, 16, 1, 40, 1, 20 }, true, inv, context);
			registerItem(new B2CustPlainText2(1, 0, 1, 1, inv.pKey.nummer.toExternalString().trim(), 1, context));
			registerItem(new B2CustPlainText2(3, 0, 1, 1, inv.data.bez.toString().trim(), 1, context));
			// The outer trim drops edge spaces from empty parts, e.g. building "B1" with empty
			// floor and room gives "B1"; empty middle parts still leave double spaces inside.
			registerItem(new B2CustPlainText2(5, 0, 1, 1, (inv.data.gebaeude.toString().trim() + " " + inv.data.etage.toString().trim() + " "
					+ inv.data.raum.toString().trim()).trim(), 1, context));
		}
	}
}
