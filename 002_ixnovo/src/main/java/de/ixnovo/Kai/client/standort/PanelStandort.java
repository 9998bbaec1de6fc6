/*
 * Builds the location management screen from a prepared ContextStandort, whose dtaMandant,
 * tableValues and the dtaGebaeude, dtaEtage and dtaRaum records must be set before construction.
 * The upper part is a filter field and a scroll panel that lists buildings, floors and rooms as
 * indented Zeile rows. A level's children are shown only when its record is in openLinesGeb or
 * openLinesEta, or while any filter text is entered. The lower part depends on the type of
 * selectedItem: satz shows the chosen record, and neu adds input fields for a new record one level
 * further down. Buttons and rows only register action codes such as GO, SHOW, IWRT or IDEL; the
 * panel changes no data itself.
 */
package de.ixnovo.Kai.client.standort;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.border.LineBorder;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaRaum;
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
 * Standortverwaltung: Liste der Gebaeude mit ihren Etagen und Raeumen, darunter die Felder der
 * gewaehlten Ebene und die Felder fuer einen neuen Satz der naechsten Ebene.
 * @category GUI
 */
public class PanelStandort extends B2CustMainPanel {

	/**
	 * Items are placed only on the odd columns 1, 3, 5 and 7, and the even columns are narrow
	 * gaps. The first column width of 18 matches the first three columns of Zeile (6 + 1 + 11), so
	 * the row texts line up under the headings.
	 */
	static int[] myColumns = { 2, 18, 1, 30, 1, 30, 1, 16, 2 };
	/**
	 * Row 6 (height 100) holds the list. Rows 9 to 16 are the input area that satz and neu fill
	 * four rows at a time. Row 18 is the dividing line and row 19 holds the buttons.
	 */
	static int[] myRows = { 3, 8, 3, 8, 1, 8, 100, 3, 1, 8, 8, 8, 8, 8, 8, 8, 8, 3, 1, 8, 2 };

	/**
	 * The level names come from the mandant record, so headings and button texts follow the names
	 * that record defines for building, floor and room.
	 */
	public PanelStandort(ContextStandort context) {
		super(myRows, myColumns, context);
		DialogController dc = (DialogController) context.controller;
		String txtGeb = context.dtaMandant.data.bezeichnungGebaeude.toString().trim();
		String txtEta = context.dtaMandant.data.bezeichnungEtage.toString().trim();
		String txtRau = context.dtaMandant.data.bezeichnungRaum.toString().trim();

		registerItem(new B2CustLabelText(1, 1, 5, 1, txtGeb + " / " + txtEta + " / " + txtRau, 1, context));

		// Filter und erweiterte Ansicht
		registerItem(new B2CustPlainText2(1, 3, 1, 1, "Filter", 1, context));
		registerItem("edtFilter", new B2CustInputField(3, 3, 1, 1, context.filterText, 1, 1, context)).defineAction("FILT");
		// The extended-view checkbox exists only when the user's Buchungskreis string equals
		// "0000". For any other user the EXT action cannot be triggered from this screen.
		if (dc.user.getBucKreisString().equals("0000"))
			registerItem("chkErweitert", new B2CustCheckBox(5, 3, 1, 1, context.extended, "Erweiterte Ansicht", 1, context)).defineAction("EXT");

		// Spaltenkoepfe und Liste
		registerItem("btnAlle", new B2CustButton(1, 5, 1, 1, "+/-", 2, 1, context)).defineAction("SHAL");
		registerItem(new B2CustPlainText2(3, 5, 1, 1, "Bezeichnung", 1, context));
		registerItem(new B2CustPlainText2(5, 5, 1, 1, "Fremdschlüssel", 1, context));

		// The panel is stored in the context so that later steps can register rows into it and
		// apply the selection.
		context.scrollPanel = registerItem("pnlStandorte", new B2CustScrollAndSlidePanel(1, 6, 7, 1, new int[] { 1 }, new int[] { 1 }, 12, 1, context));
		// row numbers the list rows across all three levels. gerade is flipped before each row, so
		// the first row gets false and the colours alternate through the flattened tree.
		int row = 0;
		boolean gerade = true;
		for (Map.Entry<DtaGebaeude, TreeMap<DtaEtage, List<DtaRaum>>> geb : context.tableValues.entrySet()) {
			// Any filter text forces every building open, so filter hits on lower levels stay
			// visible without the user expanding them.
			boolean offen = context.openLinesGeb.contains(geb.getKey()) || !context.filterText.isContentEmpty();
			// A building with no floors gets null instead of true or false. Zeile then draws no
			// +/- button for it.
			context.scrollPanel.registerItem(new Zeile(row++, gerade = !gerade, 0, geb.getValue().isEmpty() ? null : offen, geb.getKey(),
					geb.getKey().pKey.gebaeude.toString(), geb.getKey().data.bezeichnung.toString(), geb.getKey().data.fremdschluessel.toString(),
					geb.getKey().pKey.manHH.haushalt.toString(), context)).defineAction("GO");
			// Floors of a closed building are skipped completely, and so are their rooms.
			if (!offen)
				continue;
			for (Map.Entry<DtaEtage, List<DtaRaum>> eta : geb.getValue().entrySet()) {
				boolean etaOffen = context.openLinesEta.contains(eta.getKey()) || !context.filterText.isContentEmpty();
				context.scrollPanel.registerItem(new Zeile(row++, gerade = !gerade, 1, eta.getValue().isEmpty() ? null : etaOffen, eta.getKey(),
						eta.getKey().pKey.etage.toString(), eta.getKey().data.bezeichnung.toString(), eta.getKey().data.fremdschluessel.toString(),
						eta.getKey().pKey.gebaeudeKey.manHH.haushalt.toString(), context)).defineAction("GO");
				if (!etaOffen)
					continue;
				// Rooms are the last level, so they always pass null and never get a toggle
				// button.
				for (DtaRaum rau : eta.getValue())
					context.scrollPanel.registerItem(new Zeile(row++, gerade = !gerade, 2, null, rau, rau.pKey.raum.toString(),
							rau.data.bezeichnung.toString(), rau.data.fremdschluessel.toString(),
							rau.pKey.etageKey.gebaeudeKey.manHH.haushalt.toString(), context)).defineAction("GO");
			}
		}
		// The panel keeps at least 12 rows, so a short or empty list still fills the reserved
		// area. For example, 5 rows become 12, and 30 rows stay 30.
		context.scrollPanel.setRows(Math.max(row, 12));
		context.scrollPanel.setBorder(new LineBorder(Color.darkGray));
		context.scrollPanel.setContextID("PanelStandort_SCROL");
		// Restores the highlight of the last chosen record after the screen is rebuilt.
		context.scrollPanel.setSelectedItem(context.selectedItem);

		registerItem(new B2CustHorizontalLine(1, 8, 7, context));

		// Eingabe: gewaehlter Satz (aendern/loeschen) und neuer Satz der naechsten Ebene
		int y = 9;
		// The type of the selection decides the input area. A building shows itself plus a new
		// floor, and a floor shows itself plus a new room. A room shows only itself. With no
		// selection, only a new building is offered. For a building, satz fills rows 9 to 12 and
		// neu fills rows 13 to 16.
		B2DataItem sel = context.selectedItem;
		if (sel instanceof DtaGebaeude) {
			y = satz(context, y, txtGeb, context.dtaGebaeude.pKey.gebaeude, context.dtaGebaeude.data.bezeichnung, context.dtaGebaeude.data.fremdschluessel);
			y = neu(context, y, txtEta, "edtEtage", context.dtaEtage.pKey.etage, context.dtaEtage.data.bezeichnung, context.dtaEtage.data.fremdschluessel);
		} else if (sel instanceof DtaEtage) {
			y = satz(context, y, txtEta, context.dtaEtage.pKey.etage, context.dtaEtage.data.bezeichnung, context.dtaEtage.data.fremdschluessel);
			y = neu(context, y, txtRau, "edtRaum", context.dtaRaum.pKey.raum, context.dtaRaum.data.bezeichnung, context.dtaRaum.data.fremdschluessel);
		} else if (sel instanceof DtaRaum) {
			y = satz(context, y, txtRau, context.dtaRaum.pKey.raum, context.dtaRaum.data.bezeichnung, context.dtaRaum.data.fremdschluessel);
		} else {
			y = neu(context, y, txtGeb, "edtGebaeude", context.dtaGebaeude.pKey.gebaeude, context.dtaGebaeude.data.bezeichnung,
					context.dtaGebaeude.data.fremdschluessel);
		}

		registerItem(new B2CustHorizontalLine(1, 18, 7, context));
		registerItem("btnDrucken", new B2CustButton(1, 19, 1, 1, "Drucken", 3, 1, context)).defineAction("DRUC");
		// The info button opens the table for the selected level, or for buildings when nothing is
		// selected. Its action code (GTB, ETB or RTB) tells the table dialog which path to expand.
		if (sel == null || sel instanceof DtaGebaeude)
			registerItem("btnGebTabelle", new B2CustButton(3, 19, 1, 1, txtGeb + "-Infos", 3, 1, context)).defineAction("GTB");
		else if (sel instanceof DtaEtage)
			registerItem("btnEtaTabelle", new B2CustButton(3, 19, 1, 1, txtEta + "-Infos", 3, 1, context)).defineAction("ETB");
		else
			registerItem("btnRauTabelle", new B2CustButton(3, 19, 1, 1, txtRau + "-Infos", 3, 1, context)).defineAction("RTB");
		registerItem("btnEtiketten", new B2CustButton(5, 19, 1, 1, "Etiketten", 3, 1, context)).defineAction("BARCO");
		registerItem("btnSchliessen", new B2CustButton(7, 19, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");

		context.setCaption("Standorte");
	}

	/** Der gewaehlte Satz: anzeigen, im Aenderungsmodus bearbeiten. */
	private int satz(ContextStandort context, int y, String ebene, B2DataItem key, B2DataItem bez, B2DataItem fremd) {
		// Starts at y and returns the first free row: four rows are used (title, key, name,
		// foreign key), so y = 9 returns 13. The key is always output only; only the name and
		// foreign key become editable, and only in update mode.
		registerItem(new B2CustLabelText(1, y++, 3, 1, ebene, 1, context));
		registerItem(new B2CustPlainText2(1, y, 1, 1, "Schlüssel", 1, context));
		registerItem(new B2CustOutputField(3, y++, 1, 1, key, 1, 1, context));
		registerItem(new B2CustPlainText2(1, y, 1, 1, "Bezeichnung", 1, context));
		if (context.updateMode) {
			registerItem("edtBezeichnung", new B2CustInputField(3, y++, 3, 1, (de.ixnovo.DataItems.B2DataElementItem) bez, 1, 1, context));
			registerItem(new B2CustPlainText2(1, y, 1, 1, "Fremdschlüssel", 1, context));
			registerItem("edtFremdschluessel", new B2CustInputField(3, y++, 1, 1, (de.ixnovo.DataItems.B2DataElementItem) fremd, 1, 1, context));
			// y was already advanced past the foreign-key row, so y - 1 puts Save and Cancel on
			// that same row.
			registerItem("btnSpeichern", new B2CustButton(5, y - 1, 1, 1, "Speichern", 3, 1, context)).defineAction("IUPD");
			registerItem("btnAbbrechen", new B2CustButton(7, y - 1, 1, 1, "Abbrechen", 3, 1, context)).defineAction("BACK");
		} else {
			registerItem(new B2CustOutputField(3, y++, 3, 1, bez, 1, 1, context));
			registerItem(new B2CustPlainText2(1, y, 1, 1, "Fremdschlüssel", 1, context));
			registerItem(new B2CustOutputField(3, y++, 1, 1, fremd, 1, 1, context));
			// Change and Delete appear only when the selected record belongs to the user's own
			// Buchungskreis. Records of other Buchungskreise can only be viewed.
			if (eigener(context))
				registerItem("btnAendern", new B2CustButton(5, y - 1, 1, 1, "Ändern", 3, 1, context)).defineAction("IMOD");
			if (eigener(context))
				registerItem("btnLoeschen", new B2CustButton(7, y - 1, 1, 1, "Löschen", 3, 1, context)).defineAction("IDEL");
		}
		return y;
	}

	/** Felder eines neuen Satzes der Ebene. */
	private int neu(ContextStandort context, int y, String ebene, String keyName, B2DataItem key, B2DataItem bez, B2DataItem fremd) {
		// Like satz, this uses four rows and returns y + 4. keyName gives each level's key field
		// its own registered name. The Add button sits on the foreign-key row and triggers IWRT.
		registerItem(new B2CustLabelText(1, y++, 3, 1, "Neu: " + ebene, 1, context));
		registerItem(new B2CustPlainText2(1, y, 1, 1, "Schlüssel", 1, context));
		registerItem(keyName, new B2CustInputField(3, y++, 1, 1, (de.ixnovo.DataItems.B2DataElementItem) key, 1, 1, context));
		registerItem(new B2CustPlainText2(1, y, 1, 1, "Bezeichnung", 1, context));
		registerItem("edtBezeichnungNeu", new B2CustInputField(3, y++, 3, 1, (de.ixnovo.DataItems.B2DataElementItem) bez, 1, 1, context));
		registerItem(new B2CustPlainText2(1, y, 1, 1, "Fremdschlüssel", 1, context));
		registerItem("edtFremdschluesselNeu", new B2CustInputField(3, y++, 1, 1, (de.ixnovo.DataItems.B2DataElementItem) fremd, 1, 1, context));
		registerItem("btnHinzufuegen", new B2CustButton(5, y - 1, 1, 1, "Hinzufügen", 3, 1, context)).defineAction("IWRT");
		return y;
	}

	/** Saetze anderer Buchungskreise (erweiterte Ansicht) sind nur anzuzeigen. */
	private static boolean eigener(ContextStandort context) {
		// The Buchungskreis of the selected record is read from its key chain. Anything that is
		// neither a building nor a floor is treated as a room, so this is called only from satz,
		// where a selection is present.
		DialogController dc = (DialogController) context.controller;
		B2DataItem sel = context.selectedItem;
		String haushalt = sel instanceof DtaGebaeude ? ((DtaGebaeude) sel).pKey.manHH.haushalt.toString()
				: sel instanceof DtaEtage ? ((DtaEtage) sel).pKey.gebaeudeKey.manHH.haushalt.toString()
						: ((DtaRaum) sel).pKey.etageKey.gebaeudeKey.manHH.haushalt.toString();
		return haushalt.equals(dc.user.getBucKreisString());
	}

	/** Eine Zeile der Liste: Auf-/Zuklappen, Schluessel (eingerueckt nach Ebene), Bezeichnung, Fremdschluessel. */
	static class Zeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;
		/**
		 * A row is one line high. Its nine columns are button, gap, key, gap, name, gap, foreign
		 * key, gap and Buchungskreis.
		 */
		static int[] rows = { 8 };
		static int[] cols = { 6, 1, 11, 1, 30, 1, 20, 1, 6 }; // unter den Spalten der Kopfzeile

		Zeile(int y, boolean gerade, int ebene, Boolean offen, B2DataItem item, String key, String bez, String fremd, String haushalt,
				ContextStandort context) {
			super(0, y, 1, 1, rows, cols, gerade, item, context);
			// offen is three-valued: null means no children and no button, true shows "-" and
			// false shows "+". SHOW is the action that opens or closes the level.
			if (offen != null)
				registerItem(new B2CustButton(0, 0, 1, 1, offen ? "-" : "+", 2, 1, context)).defineAction("SHOW");
			// The key is indented by four spaces per level, so a room (level 2) starts with eight
			// spaces.
			registerItem(new B2CustPlainText2(2, 0, 1, 1, "    ".repeat(ebene) + key.trim(), 1, context));
			registerItem(new B2CustPlainText2(4, 0, 1, 1, bez.trim(), 1, context));
			registerItem(new B2CustPlainText2(6, 0, 1, 1, fremd.trim(), 1, context));
			DialogController dc = (DialogController) context.controller;
			// The Buchungskreis column is filled only for records from another Buchungskreis,
			// which is possible in the extended view.
			if (!haushalt.equals(dc.user.getBucKreisString()))
				registerItem(new B2CustPlainText2(8, 0, 1, 1, haushalt, 1, context));
		}
	}
}
