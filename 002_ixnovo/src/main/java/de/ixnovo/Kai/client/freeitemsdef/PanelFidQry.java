/*
 * Builds the list screen for free fields of the type held in the context. It shows a heading
 * naming the main type and subtype, a sort combo box and a column header. Below that is a scroll
 * panel with one row per entry of context.lines, then a button bar. DtaRubrik entries become
 * RubrikZeile rows and all other entries become FidZeile rows. The scroll panel is stored in
 * context.scrollPanel, and the selection is restored into it. The change and delete buttons are
 * enabled only when the selected field belongs to the shown level, as decided by isEigenes.
 */
package de.ixnovo.Kai.client.freeitemsdef;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.border.LineBorder;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustCheckBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustComboBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText2;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollZeilePanel;

/**
 * Liste der Freifelder eines Typs: Rubrikzeilen (Klick klappt auf/zu) mit ihren Feldern.
 * @category GUI
 */
public class PanelFidQry extends B2CustMainPanel {

	/**
	 * Content sits at the odd indices 1, 3, 5, 7 and 9, which every item and header below uses for
	 * x; the even indices are spacers and margins. In myRows, index 6 (height 100) holds the
	 * scroll panel.
	 */
	static int[] myColumns = { 2, 14, 1, 30, 1, 16, 1, 14, 1, 16, 2 };
	static int[] myRows = { 3, 8, 3, 8, 3, 8, 100, 3, 1, 8, 8, 2 };

	public PanelFidQry(ContextFidQry context) {
		super(myRows, myColumns, context);
		DialogController dc = (DialogController) context.controller;
		// Worked cases: main type "A" and subtype "B" give "A / B"; "A" with a blank subtype gives
		// "A"; a blank main type gives "allgemein" whatever the subtype holds.
		String typ = context.haupttyp.toString().trim().isEmpty() ? "allgemein"
				: context.haupttyp.toString().trim() + (context.untertyp.toString().trim().isEmpty() ? "" : " / " + context.untertyp.toString().trim());
		registerItem(new B2CustLabelText(1, 1, 7, 1, "Freie Felder (" + typ + ")", 1, context));

		// LinkedHashMap keeps insertion order, so the combo box lists Name, Position, Bezeichnung
		// in that order; each key equals its shown value.
		Map<String, String> sort = new LinkedHashMap<String, String>();
		sort.put("Name", "Name");
		sort.put("Position", "Position");
		sort.put("Bezeichnung", "Bezeichnung");
		registerItem(new B2CustPlainText(1, 3, 1, 1, "Sortierung", 1, context));
		registerItem("cbxSortierung", new B2CustComboBox(3, 3, 1, 1, context.sortText, 1, context)).fuellen(sort).defineAction("SORT");
		// The checkbox is only registered when the user's string equals "0000"; for every other
		// user no item named "chkErweitert" exists.
		if (dc.user.getBucKreisString().equals("0000"))
			registerItem("chkErweitert", new B2CustCheckBox(5, 3, 3, 1, context.extended, "Erweiterte Ansicht", 1, context)).defineAction("EXT");

		registerItem(new B2CustPlainText(1, 5, 1, 1, "Name", 1, context));
		registerItem(new B2CustPlainText(3, 5, 1, 1, "Bezeichnung", 1, context));
		registerItem(new B2CustPlainText(5, 5, 1, 1, "Datentyp", 1, context));
		registerItem(new B2CustPlainText(7, 5, 1, 1, "Suchfeld", 1, context));
		registerItem(new B2CustPlainText(9, 5, 1, 1, "Ebene", 1, context));
		// Kept in the context so code holding the context can reach the list after construction.
		context.scrollPanel = registerItem("pnlFreifelder", new B2CustScrollAndSlidePanel(1, 6, 9, 1, new int[] { 1 }, new int[] { 1 }, 16, 1, context));
		int row = 0;
		// Starts true and is flipped before each field row, so the first field row gets false.
		// Rubric rows never flip it, so the striping runs on across rubric breaks.
		boolean gerade = true;
		for (B2DataItem line : context.lines) {
			// context.lines may hold only DtaRubrik and DtaFreeItem entries; any other type fails
			// the cast in the else branch.
			if (line instanceof DtaRubrik)
				context.scrollPanel.registerItem(new RubrikZeile(row++, (DtaRubrik) line, context)).defineAction("RUBR;RUBR");
			else
				context.scrollPanel.registerItem(new FidZeile(row++, gerade = !gerade, (DtaFreeItem) line, context)).defineAction("GOGO;GO");
		}
		// At least the 16 rows given to the panel's constructor; for example, 5 entries still give
		// 16 rows and 20 entries give 20.
		context.scrollPanel.setRows(Math.max(row, 16));
		context.scrollPanel.setBorder(new LineBorder(Color.darkGray));
		context.scrollPanel.setSelectedItem(context.selectedItem);

		registerItem(new B2CustHorizontalLine(1, 8, 9, context));
		DtaFreeItem fid = context.getSelectedFreeItem();
		// false when nothing is selected, so Ändern and Löschen stay locked while Anzeigen depends
		// only on a selection existing.
		boolean eigenes = fid != null && isEigenes(fid, context);
		registerItem("btnNeu", new B2CustButton(1, 9, 1, 1, "Neu", 3, 1, context)).defineAction("INEU");
		registerItem("btnAnzeigen", new B2CustButton(3, 9, 1, 1, "Anzeigen", 3, 1, context)).defineAction("IANZ").sperren(fid == null);
		registerItem("btnAendern", new B2CustButton(5, 9, 1, 1, "Ändern", 3, 1, context)).defineAction("IAEN").sperren(!eigenes);
		registerItem("btnLoeschen", new B2CustButton(7, 9, 1, 1, "Löschen", 3, 1, context)).defineAction("IDEL").sperren(!eigenes);
		registerItem("btnDrucken", new B2CustButton(1, 10, 1, 1, "Drucken", 3, 1, context)).defineAction("DRUC");
		registerItem("btnSchliessen", new B2CustButton(9, 10, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");
		context.setCaption("Freie Felder");
	}

	/** Ein Feld gehoert zur angezeigten Ebene (Typ und Buchungskreis), nicht zu einer geerbten. */
	static boolean isEigenes(DtaFreeItem fid, ContextFidQry context) {
		// All three must match: main type, subtype and the haushalt of manHH. A field from the
		// general or main-type level, or from another haushalt, therefore counts as inherited.
		return fid.pKey.typeKey.hauptTypeKey.haupttyp.isContentEqual(context.haupttyp) && fid.pKey.typeKey.untertyp.isContentEqual(context.untertyp)
				&& fid.pKey.typeKey.hauptTypeKey.manHH.haushalt.isContentEqual(context.manHH.haushalt);
	}

	/**
	 * A rubric header row; its flag argument is false, so rubric rows are never striped.
	 */
	static class RubrikZeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;

		RubrikZeile(int y, DtaRubrik rubrik, ContextFidQry context) {
			super(0, y, 1, 1, new int[] { 8 }, new int[] { 2, 60 }, false, rubrik, context);
			boolean offen = false;
			// A rubric counts as open when its key equals, by content, the key of any entry in
			// openRubrikLines; the loop does not stop early, so duplicates in that list do no
			// harm.
			for (DtaRubrik r : context.openRubrikLines)
				if (r.pKey.rubrik.isContentEqual(rubrik.pKey.rubrik))
					offen = true;
			registerItem(new B2CustLabelText(0, 0, 1, 1, offen ? "-" : "+", 1, context));
			registerItem(new B2CustLabelText(1, 0, 1, 1, rubrik.pKey.rubrik.toString().trim() + "  " + rubrik.data.bezeichnung.toString().trim()
					+ (rubrik.data.bewegung.isTrue() ? " (Bewegungen)" : ""), 1, context));
		}
	}

	static class FidZeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;

		FidZeile(int y, boolean gerade, DtaFreeItem fid, ContextFidQry context) {
			// These widths equal indices 1 to 9 of myColumns, so each cell lines up under its
			// header.
			super(0, y, 1, 1, new int[] { 8 }, new int[] { 14, 1, 30, 1, 16, 1, 14, 1, 16 }, gerade, fid, context);
			registerItem(new B2CustPlainText2(0, 0, 1, 1, fid.pKey.name.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(2, 0, 1, 1, fid.data.bezeichnung.toString().trim(), 1, context));
			String typ = fid.data.datatyp.toString().trim();
			// Example: type "N", length 10, scale 2 gives "N 10,2"; scale 0 gives "N 10"; length 0
			// gives just "N" whatever the scale is.
			if (!fid.data.len.isContentZero())
				typ += " " + fid.data.len.toString().trim() + (fid.data.scale.isContentZero() ? "" : "," + fid.data.scale.toString().trim());
			registerItem(new B2CustPlainText2(4, 0, 1, 1, typ, 1, context));
			registerItem(new B2CustPlainText2(6, 0, 1, 1, fid.data.suchfeldnr.isContentZero() ? "" : fid.data.suchfeldnr.toString().trim(), 1, context));
			// A blank main type gives "allgemein"; main type "X" with a blank subtype gives
			// "Haupttyp X"; both set gives "Untertyp".
			String ebene = fid.pKey.typeKey.hauptTypeKey.haupttyp.toString().trim().isEmpty() ? "allgemein"
					: fid.pKey.typeKey.untertyp.toString().trim().isEmpty() ? "Haupttyp " + fid.pKey.typeKey.hauptTypeKey.haupttyp.toString().trim()
							: "Untertyp";
			// When the field comes from another haushalt, that haushalt is appended, for example
			// "Untertyp (H2)".
			if (!fid.pKey.typeKey.hauptTypeKey.manHH.haushalt.isContentEqual(context.manHH.haushalt))
				ebene += " (" + fid.pKey.typeKey.hauptTypeKey.manHH.haushalt.toString().trim() + ")";
			registerItem(new B2CustPlainText2(8, 0, 1, 1, ebene, 1, context));
		}
	}
}
