/*
 * Builds the Org.-Einheiten screen from a ContextOrgEinheit as a two-level tree: every
 * Org.-Einheit of context.tableValues becomes a list row. When that entry is expanded, indented
 * rows for its Bereiche follow it. The level names in labels and buttons come from the mandant's
 * bezeichnungOrgeinheit and bezeichnungBereich. Below the list, the runtime type of
 * context.selectedItem decides the form: satz shows the chosen record and neu offers a new one,
 * and both helpers pass the next free row y along. List rows and buttons only name action codes,
 * which are handled outside this panel.
 */
package de.ixnovo.Kai.client.orgeinheit;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import javax.swing.border.LineBorder;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaBereich;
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
 * Org.-Einheiten: Liste der Org.-Einheiten mit ihren Bereichen, darunter die Felder des gewaehlten Satzes und
 * die Felder fuer einen neuen Satz der naechsten Ebene.
 * @category GUI
 */
public class PanelOrgEinheit extends B2CustMainPanel {

	static int[] myColumns = { 2, 18, 1, 30, 1, 30, 1, 16, 2 };
	/**
	 * Twenty rows: the list is placed at row 6 (size 100), and rows 9 to 16 leave room for one
	 * satz block and one neu block of four rows each, ahead of the line at row 17.
	 */
	static int[] myRows = { 3, 8, 3, 8, 1, 8, 100, 3, 1, 8, 8, 8, 8, 8, 8, 8, 8, 1, 8, 2 };

	public PanelOrgEinheit(ContextOrgEinheit context) {
		super(myRows, myColumns, context);
		DialogController dc = (DialogController) context.controller;
		// Level names used in headings and info buttons; for example, the heading of a new Bereich
		// reads "Neu: " followed by txtU.
		String txtH = context.dtaMandant.data.bezeichnungOrgeinheit.toString().trim();
		String txtU = context.dtaMandant.data.bezeichnungBereich.toString().trim();

		registerItem(new B2CustLabelText(1, 1, 5, 1, "Org.-Einheiten", 1, context));

		// Filter und erweiterte Ansicht
		registerItem(new B2CustPlainText2(1, 3, 1, 1, "Filter", 1, context));
		// The filter field fires FILT, and any content in it also forces every entry open in the
		// loop below.
		registerItem("edtFilter", new B2CustInputField(3, 3, 1, 1, context.filterText, 1, 1, context)).defineAction("FILT");
		if (dc.user.getBucKreisString().equals("0000"))
			registerItem("chkErweitert", new B2CustCheckBox(5, 3, 1, 1, context.extended, "Erweiterte Ansicht", 1, context)).defineAction("EXT");

		// Spaltenkoepfe und Liste
		registerItem("btnAlle", new B2CustButton(1, 5, 1, 1, "+/-", 2, 1, context)).defineAction("SHAL");
		registerItem(new B2CustPlainText2(3, 5, 1, 1, "Bezeichnung", 1, context));
		registerItem(new B2CustPlainText2(5, 5, 1, 1, "Fremdschlüssel", 1, context));

		context.scrollPanel = registerItem("pnlListe", new B2CustScrollAndSlidePanel(1, 6, 7, 1, new int[] { 1 }, new int[] { 1 }, 12, 1, context));
		int row = 0;
		boolean gerade = true;
		for (Map.Entry<DtaOrgEinheit, List<DtaBereich>> h : context.tableValues.entrySet()) {
			// An entry is expanded when it is in openLines or when filter text is entered. The
			// Boolean given to Zeile is null for an Org.-Einheit without Bereiche, so that row
			// gets no +/- button; otherwise it carries offen, which shows "-" when open and "+"
			// when closed.
			boolean offen = context.openLines.contains(h.getKey()) || !context.filterText.isContentEmpty();
			context.scrollPanel.registerItem(new Zeile(row++, gerade = !gerade, 0, h.getValue().isEmpty() ? null : offen, h.getKey(),
					h.getKey().pKey.orgeinheit.toString(), h.getKey().data.bezeichnung.toString(), h.getKey().data.fremdschluessel.toString(),
					h.getKey().pKey.manHH.haushalt.toString(), context)).defineAction("GO");
			// Collapsed entries skip their Bereiche entirely. Shading alternates across both
			// levels, so an open entry with two Bereiche uses three consecutive rows.
			if (!offen)
				continue;
			// Bereich rows use level 1, which indents them, and null for offen, so they never get
			// a toggle; their haushalt is read from the parent key in orgEinheitKey.
			for (DtaBereich u : h.getValue())
				context.scrollPanel.registerItem(new Zeile(row++, gerade = !gerade, 1, null, u, u.pKey.bereich.toString(),
						u.data.bezeichnung.toString(), u.data.fremdschluessel.toString(), u.pKey.orgEinheitKey.manHH.haushalt.toString(), context))
						.defineAction("GO");
		}
		// At least 12 rows, counting only the visible lines: 3 entries with 4 open Bereiche give
		// 12, and 15 lines give 15.
		context.scrollPanel.setRows(Math.max(row, 12));
		context.scrollPanel.setBorder(new LineBorder(Color.darkGray));
		context.scrollPanel.setContextID("PanelOrgEinheit_SCROL");
		context.scrollPanel.setSelectedItem(context.selectedItem);

		registerItem(new B2CustHorizontalLine(1, 8, 7, context));

		// Eingabe: gewaehlter Satz (aendern/loeschen) und neuer Satz der naechsten Ebene
		int y = 9;
		B2DataItem sel = context.selectedItem;
		// Form by selection type, tracing y from 9. For an Org.-Einheit, satz fills rows 9 to 12
		// and returns 13, then neu fills rows 13 to 16 for a new Bereich under it. For a Bereich,
		// only satz runs. With nothing selected, neu offers a new Org.-Einheit at rows 9 to 12.
		// Any other type leaves the form empty.
		if (sel instanceof DtaOrgEinheit && true) {
			// The values shown come from context.dtaOrgEinheit, while the ownership check uses the
			// haushalt of the selected list item itself.
			y = satz(context, y, txtH, context.dtaOrgEinheit.pKey.orgeinheit, context.dtaOrgEinheit.data.bezeichnung, context.dtaOrgEinheit.data.fremdschluessel,
					((DtaOrgEinheit) sel).pKey.manHH.haushalt.toString());
			y = neu(context, y, txtU, "edtUEinheit", context.dtaBereich.pKey.bereich, context.dtaBereich.data.bezeichnung, context.dtaBereich.data.fremdschluessel);
		} else if (sel instanceof DtaBereich) {
			y = satz(context, y, txtU, context.dtaBereich.pKey.bereich, context.dtaBereich.data.bezeichnung, context.dtaBereich.data.fremdschluessel,
					((DtaBereich) sel).pKey.orgEinheitKey.manHH.haushalt.toString());
		} else if (sel == null) {
			y = neu(context, y, txtH, "edtOrgeinheit", context.dtaOrgEinheit.pKey.orgeinheit, context.dtaOrgEinheit.data.bezeichnung, context.dtaOrgEinheit.data.fremdschluessel);
		}

		registerItem(new B2CustHorizontalLine(1, 17, 7, context));
		registerItem("btnDrucken", new B2CustButton(1, 18, 1, 1, "Drucken", 3, 1, context)).defineAction("DRUC");
		// The info button follows the selection: BTB for a Bereich, and OTB for an Org.-Einheit or
		// when nothing is selected.
		if (sel instanceof DtaBereich)
			registerItem("btnUTabelle", new B2CustButton(3, 18, 1, 1, txtU + "-Infos", 3, 1, context)).defineAction("BTB");
		else
			registerItem("btnHTabelle", new B2CustButton(3, 18, 1, 1, txtH + "-Infos", 3, 1, context)).defineAction("OTB");
		registerItem("btnSchliessen", new B2CustButton(7, 18, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");

		context.setCaption("Org.-Einheiten");
	}

	/** Der gewaehlte Satz: anzeigen, im Aenderungsmodus bearbeiten. */
	private int satz(ContextOrgEinheit context, int y, String ebene, B2DataItem key, B2DataItem bez, B2DataItem fremd, String haushalt) {
		DialogController dc = (DialogController) context.controller;
		// eigener decides whether Ändern and Löschen appear outside update mode, by comparing the
		// record's haushalt with the user's getBucKreisString().
		boolean eigener = haushalt.equals(dc.user.getBucKreisString());
		registerItem(new B2CustLabelText(1, y++, 3, 1, ebene, 1, context));
		registerItem(new B2CustPlainText2(1, y, 1, 1, "Schlüssel", 1, context));
		registerItem(new B2CustOutputField(3, y++, 1, 1, key, 1, 1, context));
		registerItem(new B2CustPlainText2(1, y, 1, 1, "Bezeichnung", 1, context));
		// In update mode, bez and fremd must be B2DataElementItem instances, or the casts throw
		// ClassCastException; Speichern and Abbrechen sit on the Fremdschlüssel row, which is y -
		// 1 after the last increment.
		if (context.updateMode) {
			registerItem("edtBezeichnung", new B2CustInputField(3, y++, 3, 1, (B2DataElementItem) bez, 1, 1, context));
			registerItem(new B2CustPlainText2(1, y, 1, 1, "Fremdschlüssel", 1, context));
			registerItem("edtFremdschluessel", new B2CustInputField(3, y++, 1, 1, (B2DataElementItem) fremd, 1, 1, context));
			registerItem("btnSpeichern", new B2CustButton(5, y - 1, 1, 1, "Speichern", 3, 1, context)).defineAction("IUPD");
			registerItem("btnAbbrechen", new B2CustButton(7, y - 1, 1, 1, "Abbrechen", 3, 1, context)).defineAction("BACK");
		} else {
			registerItem(new B2CustOutputField(3, y++, 3, 1, bez, 1, 1, context));
			registerItem(new B2CustPlainText2(1, y, 1, 1, "Fremdschlüssel", 1, context));
			registerItem(new B2CustOutputField(3, y++, 1, 1, fremd, 1, 1, context));
			// Records of another haushalt get no buttons here, only the read-only fields.
			if (eigener) {
				registerItem("btnAendern", new B2CustButton(5, y - 1, 1, 1, "Ändern", 3, 1, context)).defineAction("IMOD");
				registerItem("btnLoeschen", new B2CustButton(7, y - 1, 1, 1, "Löschen", 3, 1, context)).defineAction("IDEL");
			}
		}
		// Returns the row after the block: called with 9, the heading is at 9, the key at 10,
		// Bezeichnung at 11 and Fremdschlüssel at 12, and it returns 13.
		return y;
	}

	/** Felder eines neuen Satzes der Ebene. */
	private int neu(ContextOrgEinheit context, int y, String ebene, String keyName, B2DataItem key, B2DataItem bez, B2DataItem fremd) {
		// Lays out four rows from y (heading, key, Bezeichnung, Fremdschlüssel) and returns y + 4.
		// keyName keeps the Org.-Einheit and Bereich key inputs apart. The Neu-suffixed names keep
		// these inputs from clashing with the edtBezeichnung and edtFremdschluessel fields that
		// satz registers on the same panel.
		registerItem(new B2CustLabelText(1, y++, 3, 1, "Neu: " + ebene, 1, context));
		registerItem(new B2CustPlainText2(1, y, 1, 1, "Schlüssel", 1, context));
		registerItem(keyName, new B2CustInputField(3, y++, 1, 1, (B2DataElementItem) key, 1, 1, context));
		registerItem(new B2CustPlainText2(1, y, 1, 1, "Bezeichnung", 1, context));
		registerItem("edtBezeichnungNeu", new B2CustInputField(3, y++, 3, 1, (B2DataElementItem) bez, 1, 1, context));
		registerItem(new B2CustPlainText2(1, y, 1, 1, "Fremdschlüssel", 1, context));
		registerItem("edtFremdschluesselNeu", new B2CustInputField(3, y++, 1, 1, (B2DataElementItem) fremd, 1, 1, context));
		// Hinzufügen (IWRT) sits in column 5 of the last field row; all three field casts need
		// B2DataElementItem values.
		registerItem("btnHinzufuegen", new B2CustButton(5, y - 1, 1, 1, "Hinzufügen", 3, 1, context)).defineAction("IWRT");
		return y;
	}

	/** Eine Zeile der Liste: Auf-/Zuklappen, Schluessel (eingerueckt nach Ebene), Bezeichnung, Fremdschluessel. */
	static class Zeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;
		static int[] rows = { 8 };
		static int[] cols = { 6, 1, 11, 1, 30, 1, 20, 1, 6 }; // unter den Spalten der Kopfzeile

		Zeile(int y, boolean gerade, int ebene, Boolean offen, B2DataItem item, String key, String bez, String fremd, String haushalt,
				ContextOrgEinheit context) {
			super(0, y, 1, 1, rows, cols, gerade, item, context);
			// No toggle when offen is null, which is the case for Bereich rows and for
			// Org.-Einheiten without Bereiche.
			if (offen != null)
				registerItem(new B2CustButton(0, 0, 1, 1, offen ? "-" : "+", 2, 1, context)).defineAction("SHOW");
			// Indentation is four spaces per level: key "A1" shows as "A1" at level 0 and as "
			// A1" at level 1.
			registerItem(new B2CustPlainText2(2, 0, 1, 1, "    ".repeat(ebene) + key.trim(), 1, context));
			registerItem(new B2CustPlainText2(4, 0, 1, 1, bez.trim(), 1, context));
			registerItem(new B2CustPlainText2(6, 0, 1, 1, fremd.trim(), 1, context));
			DialogController dc = (DialogController) context.controller;
			// The haushalt cell appears only for rows whose haushalt differs from the user's
			// getBucKreisString().
			if (!haushalt.equals(dc.user.getBucKreisString()))
				registerItem(new B2CustPlainText2(8, 0, 1, 1, haushalt, 1, context));
		}
	}
}
