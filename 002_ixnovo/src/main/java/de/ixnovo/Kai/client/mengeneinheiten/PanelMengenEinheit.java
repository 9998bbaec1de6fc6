/*
 * Builds the Mengeneinheiten screen from a ContextMengenEinheit: a heading, an optional
 * extended-view checkbox, a scrolling list with one Zeile per entry of context.values, and below
 * it a form bound to context.editItem. Which fields can be edited and which buttons appear is
 * decided once, in the constructor, from three flags. These flags come from context.selectedItem,
 * context.updateMode and the user's getBucKreisString(), so the button set is fixed when the panel
 * is built. List rows and buttons only name action codes (GO, IWRT, IUPD, IMOD, IDEL, BACK, EXT,
 * DRUC, UP), and those codes are handled outside this panel.
 */
package de.ixnovo.Kai.client.mengeneinheiten;

import java.awt.Color;

import javax.swing.border.LineBorder;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustCheckBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustInputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustOutputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText2;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollZeilePanel;

/**
 * Verwaltung der Mengeneinheiten: Liste und die Felder des gewaehlten bzw. neuen Satzes.
 * @category GUI
 */
public class PanelMengenEinheit extends B2CustMainPanel {

	/**
	 * Grid sizes for the panel: nine columns and nineteen rows. The list is placed at row index 6,
	 * whose size of 100 is far above the others. Rows 9 to 14 carry the form and row 17 the bottom
	 * buttons.
	 */
	static int[] myColumns = { 2, 18, 1, 30, 1, 30, 1, 16, 2 };
	static int[] myRows = { 3, 8, 3, 8, 1, 8, 100, 3, 1, 8, 8, 8, 8, 8, 8, 3, 1, 8, 2 };

	public PanelMengenEinheit(ContextMengenEinheit context) {
		super(myRows, myColumns, context);
		DialogController dc = (DialogController) context.controller;

		registerItem(new B2CustLabelText(1, 1, 5, 1, "Mengeneinheiten", 1, context));
		// Only users whose getBucKreisString() is exactly "0000" get the extended-view checkbox,
		// which is bound to context.extended and fires EXT.
		if (dc.user.getBucKreisString().equals("0000"))
			registerItem("chkErweitert", new B2CustCheckBox(5, 3, 1, 1, context.extended, "Erweiterte Ansicht", 1, context)).defineAction("EXT");

		registerItem(new B2CustPlainText2(1, 5, 1, 1, "Einheit", 1, context));
		registerItem(new B2CustPlainText2(3, 5, 1, 1, "Bezeichnung", 1, context));

		// The list panel is kept in context.scrollPanel and filled below; the same 12 comes back
		// after the loop as the minimum row count.
		context.scrollPanel = registerItem("pnlListe", new B2CustScrollAndSlidePanel(1, 6, 7, 1, new int[] { 1 }, new int[] { 1 }, 12, 1, context));
		int row = 0;
		// gerade starts true and is flipped before each use, so row 0 gets false, row 1 true, row
		// 2 false and so on, which gives alternating shading; each row fires GO with its
		// DtaMengenEinheit.
		boolean gerade = true;
		for (DtaMengenEinheit d : context.values.values())
			context.scrollPanel.registerItem(new Zeile(row++, gerade = !gerade, d, context)).defineAction("GO");
		// The list never reports fewer than 12 rows: 5 entries give 12, 20 entries give 20, and an
		// empty map still gives 12.
		context.scrollPanel.setRows(Math.max(row, 12));
		context.scrollPanel.setBorder(new LineBorder(Color.darkGray));
		context.scrollPanel.setContextID("PanelMengenEinheit_SCROL");
		// Marks the previously chosen entry once every row has been registered.
		context.scrollPanel.setSelectedItem(context.selectedItem);

		registerItem(new B2CustHorizontalLine(1, 8, 7, context));
		// neu means nothing is selected; eingabe means the fields are open, either for a new
		// record or in update mode.
		boolean neu = context.selectedItem == null;
		boolean eingabe = neu || context.updateMode;
		// The leading neu || is required, because when nothing is selected selectedItem is null
		// and reading pKey would throw a NullPointerException; a new record always counts as the
		// user's own.
		boolean eigener = neu || context.selectedItem.pKey.manHH.haushalt.toString().equals(dc.user.getBucKreisString());
		registerItem(new B2CustLabelText(1, 9, 3, 1, neu ? "Neu" : "Mengeneinheit", 1, context));
		registerItem(new B2CustPlainText2(1, 10, 1, 1, "Einheit", 1, context));
		// The key can only be typed for a new record; for a selected record it is shown read-only,
		// so an existing key is never edited here.
		if (neu)
			registerItem("edtEinheit", new B2CustInputField(3, 10, 1, 1, context.editItem.pKey.einheit, 1, 1, context));
		else
			registerItem(new B2CustOutputField(3, 10, 1, 1, context.editItem.pKey.einheit, 1, 1, context));
		registerItem(new B2CustPlainText2(1, 11, 1, 1, "Bezeichnung", 1, context));
		// Bezeichnung is locked while a selected record is only being viewed, and it opens for a
		// new record or in update mode.
		registerItem("edtBezeichnung", new B2CustInputField(3, 11, 3, 1, context.editItem.data.bezeichnung, 1, 1, context)).sperren(!eingabe);

		// Exactly one button set appears: Hinzufügen (IWRT) for a new record, Speichern/Abbrechen
		// (IUPD/BACK) in update mode, Ändern/Löschen/Neu for a selected record of the user's own
		// haushalt, and only Neu for a record of another haushalt.
		if (neu) {
			registerItem("btnHinzufuegen", new B2CustButton(7, 14, 1, 1, "Hinzufügen", 3, 1, context)).defineAction("IWRT");
		} else if (context.updateMode) {
			registerItem("btnSpeichern", new B2CustButton(5, 14, 1, 1, "Speichern", 3, 1, context)).defineAction("IUPD");
			registerItem("btnAbbrechen", new B2CustButton(7, 14, 1, 1, "Abbrechen", 3, 1, context)).defineAction("BACK");
		} else if (eigener) {
			registerItem("btnAendern", new B2CustButton(3, 14, 1, 1, "Ändern", 3, 1, context)).defineAction("IMOD");
			registerItem("btnLoeschen", new B2CustButton(5, 14, 1, 1, "Löschen", 3, 1, context)).defineAction("IDEL");
			// Neu fires the same BACK action as Abbrechen.
			registerItem("btnNeu", new B2CustButton(7, 14, 1, 1, "Neu", 3, 1, context)).defineAction("BACK");
		} else {
			registerItem("btnNeu", new B2CustButton(7, 14, 1, 1, "Neu", 3, 1, context)).defineAction("BACK");
		}

		registerItem(new B2CustHorizontalLine(1, 16, 7, context));
		registerItem("btnDrucken", new B2CustButton(1, 17, 1, 1, "Drucken", 3, 1, context)).defineAction("DRUC");
		registerItem("btnSchliessen", new B2CustButton(7, 17, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");

		context.setCaption("Mengeneinheiten");
	}

	/** Eine Zeile der Liste. */
	static class Zeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;
		static int[] rows = { 8 };
		/**
		 * The row grid has 8 columns against the panel's 9, with the text cells at column indices
		 * 1, 3 and 7.
		 */
		static int[] cols = { 1, 18, 1, 30, 1, 30, 1, 6 };

		Zeile(int y, boolean gerade, DtaMengenEinheit d, ContextMengenEinheit context) {
			super(0, y, 1, 1, rows, cols, gerade, d, context);
			registerItem(new B2CustPlainText2(1, 0, 1, 1, d.pKey.einheit.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(3, 0, 1, 1, d.data.bezeichnung.toString().trim(), 1, context));
			DialogController dc = (DialogController) context.controller;
			// The haushalt cell is filled only for entries whose haushalt differs from the user's
			// getBucKreisString(), so own entries leave it blank and foreign ones stand out.
			if (!d.pKey.manHH.haushalt.toString().equals(dc.user.getBucKreisString()))
				registerItem(new B2CustPlainText2(7, 0, 1, 1, d.pKey.manHH.haushalt.toString(), 1, context));
		}
	}
}
