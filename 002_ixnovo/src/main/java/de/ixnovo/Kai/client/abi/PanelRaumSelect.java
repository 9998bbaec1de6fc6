/*
 * Shows the room-recording screen for one gang of an inventory. The left list shows the gang's
 * rooms and their status, and the right list shows the count list. Below the lists are inputs and
 * buttons for counting a number, recording a new item, taking back a count and setting the room
 * status. The constructor builds everything from the ContextRaumSelect it receives: its room and
 * count lists, the selected room, the selected count entry, the gang status and the bound input
 * values. Which lists are shaded and which controls are locked is decided once, while the panel is
 * built.
 */
package de.ixnovo.Kai.client.abi;

import java.awt.Color;

import javax.swing.border.LineBorder;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustInputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText2;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollZeilePanel;

/**
 * Raumerfassung: links die Raeume des Gangs (Klick waehlt), rechts die Zaehlliste des Raums; unten
 * die Erfassung einer Inventarnummer (ZAEHL), eines unbekannten Inventarguts (NEU), das Zuruecknehmen
 * einer Zaehlung (ZDEL) und der Raumstatus (RST0..RST3).
 * @category GUI
 */
public class PanelRaumSelect extends B2CustMainPanel {

	/**
	 * Column sizes of the grid. Indices 1, 3, 5, 7 and 9 are the content columns used below; the
	 * even indices are narrow gaps.
	 */
	static int[] myColumns = { 2, 34, 2, 16, 1, 30, 1, 16, 1, 16, 2 };
	/**
	 * Row sizes of the grid. Row 4, sized 100, holds both scroll lists and takes most of the
	 * height.
	 */
	static int[] myRows = { 3, 8, 3, 8, 100, 3, 1, 8, 8, 8, 3, 1, 8, 8, 2 };

	public PanelRaumSelect(ContextRaumSelect context) {
		super(myRows, myColumns, context);
		// The header shows the inventory number and description, the gang number and the gang
		// status text, looked up by the status value in Const.gangStatus.
		registerItem(new B2CustLabelText(1, 1, 9, 1, "Inventur " + context.abiStamm.pKey.abinummer.toString().trim() + " "
				+ context.abiStamm.data.bezeichnung.toString().trim() + ", Gang " + context.gang.pKey.gangnr.toString().trim()
				+ " (" + Const.gangStatus[context.gang.data.status.getContent()] + ")", 1, context));

		registerItem(new B2CustPlainText(1, 3, 1, 1, "Standort / Status", 1, context));
		B2CustScrollAndSlidePanel raumPanel = registerItem("pnlRaeume", new B2CustScrollAndSlidePanel(1, 4, 1, 1, new int[] { 1 }, new int[] { 1 }, 14, 1, context));
		int row = 0;
		// gerade is flipped before each row is added, so the first room row gets false. It is not
		// reset before the count list, so the count list's shading continues from the last room
		// row.
		boolean gerade = true;
		for (DtaRaumListe rl : context.raeume)
			raumPanel.registerItem(new RaumZeile(row++, gerade = !gerade, rl, context)).defineAction("RGO;RGO");
		// The list keeps at least 14 rows, matching the 14 given to the panel: 3 rooms give 14
		// rows, 20 rooms give 20.
		raumPanel.setRows(Math.max(row, 14));
		raumPanel.setBorder(new LineBorder(Color.darkGray));
		// Restores the selection held in the context, so a rebuilt panel still marks the chosen
		// room.
		raumPanel.setSelectedItem(context.selectedRaum);

		registerItem(new B2CustPlainText(3, 3, 1, 1, "Nummer", 1, context));
		registerItem(new B2CustPlainText(5, 3, 1, 1, "Bezeichnung", 1, context));
		registerItem(new B2CustPlainText(7, 3, 1, 1, "Soll", 1, context));
		registerItem(new B2CustPlainText(9, 3, 1, 1, "Ist", 1, context));
		B2CustScrollAndSlidePanel zlPanel = registerItem("pnlZaehlliste", new B2CustScrollAndSlidePanel(3, 4, 7, 1, new int[] { 1 }, new int[] { 1 }, 14, 1, context));
		row = 0;
		for (DtaZaehlListe zl : context.zaehlListe)
			zlPanel.registerItem(new ZlZeile(row++, gerade = !gerade, zl, context)).defineAction("ZGO;ZGO");
		zlPanel.setRows(Math.max(row, 14));
		zlPanel.setBorder(new LineBorder(Color.darkGray));
		zlPanel.setSelectedItem(context.selectedZl);

		registerItem(new B2CustHorizontalLine(1, 6, 9, context));
		// Input is possible only when a room is selected and the gang status is below 2; both
		// flags are combined in every sperren call below.
		boolean raum = context.selectedRaum != null;
		boolean offen = context.gang.data.status.getContent() < 2;
		registerItem(new B2CustPlainText(1, 7, 1, 1, "Inventarnummer", 1, context));
		registerItem("edtNummer", new B2CustInputField(3, 7, 3, 1, context.nummer, 1, 1, context)).defineAction("ZAEHL").sperren(!raum || !offen);
		registerItem(new B2CustPlainText(1, 8, 1, 1, "Menge / Bezeichnung (neu)", 1, context));
		registerItem("edtMenge", new B2CustInputField(3, 8, 1, 1, context.menge, 1, 1, context)).sperren(!raum || !offen);
		registerItem("edtBezeichnung", new B2CustInputField(5, 8, 1, 1, context.bezeichnung, 1, 1, context)).sperren(!raum || !offen);
		registerItem(new B2CustPlainText(1, 9, 1, 1, "Bemerkung", 1, context));
		registerItem("edtBemerkung", new B2CustInputField(3, 9, 3, 1, context.bemerkung, 1, 1, context)).sperren(!raum || !offen);
		registerItem("btnZaehlen", new B2CustButton(7, 7, 1, 1, "Gezählt", 3, 1, context)).defineAction("ZAEHL").sperren(!raum || !offen);
		registerItem("btnNeu", new B2CustButton(9, 7, 1, 1, "Neu erfassen", 3, 1, context)).defineAction("NEU").sperren(!raum || !offen);
		// Taking back a count is allowed only while the gang is open and the selected count entry
		// has an actual building, meaning it was counted somewhere. A selected room is not
		// required.
		registerItem("btnZuruecknehmen", new B2CustButton(7, 8, 1, 1, "Zurücknehmen", 3, 1, context)).defineAction("ZDEL")
				.sperren(!offen || context.selectedZl == null || context.selectedZl.data.istgebaeude.isContentEmpty());

		registerItem(new B2CustHorizontalLine(1, 10, 9, context));
		registerItem(new B2CustPlainText(1, 12, 1, 1, "Raumbemerkung", 1, context));
		registerItem("edtRaumBemerkung", new B2CustInputField(3, 12, 3, 1, context.raumBemerkung, 1, 1, context)).sperren(!raum || !offen);
		registerItem("btnUnterbrochen", new B2CustButton(1, 13, 1, 1, Const.raumStatus[Const.RAUM_STATUS_AUFNAHME_UNTERBROCHEN], 3, 1, context))
				.defineAction("RST1").sperren(!raum || !offen);
		registerItem("btnVerschlossen", new B2CustButton(3, 13, 1, 1, Const.raumStatus[Const.RAUM_STATUS_VERSCHLOSSEN], 3, 1, context))
				.defineAction("RST2").sperren(!raum || !offen);
		registerItem("btnFertig", new B2CustButton(5, 13, 1, 1, "Raum " + Const.raumStatus[Const.RAUM_STATUS_FERTIG], 3, 1, context))
				.defineAction("RST3").sperren(!raum || !offen);
		// Closing is never locked, so the screen can be left in any gang status.
		registerItem("btnSchliessen", new B2CustButton(9, 13, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");
		context.setCaption("Raumerfassung");
		// Focus goes to the number field only when it is editable.
		if (raum && offen)
			context.setFocusCandidateName("edtNummer");
	}

	static class RaumZeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;

		RaumZeile(int y, boolean gerade, DtaRaumListe rl, ContextRaumSelect context) {
			// Each room row uses one line with a wide location column, a gap and a status column.
			super(0, y, 1, 1, new int[] { 8 }, new int[] { 20, 1, 13 }, gerade, rl, context);
			// Building, floor and room are joined with spaces, and the outer trim drops the
			// padding left by empty parts: "", "", "101" gives "101".
			registerItem(new B2CustPlainText2(0, 0, 1, 1, (rl.pKey.gebaeude.toString().trim() + " " + rl.pKey.etage.toString().trim() + " "
					+ rl.pKey.raum.toString().trim()).trim(), 1, context));
			registerItem(new B2CustPlainText2(2, 0, 1, 1, Const.raumStatus[rl.data.status.getContent()], 1, context));
		}
	}

	static class ZlZeile extends B2CustScrollZeilePanel {
		private static final long serialVersionUID = 1L;

		ZlZeile(int y, boolean gerade, DtaZaehlListe zl, ContextRaumSelect context) {
			super(0, y, 1, 1, new int[] { 8 }, new int[] { 16, 1, 30, 1, 10, 1, 10 }, gerade, zl, context);
			// An entry counts as counted once its actual building is filled.
			boolean gezaehlt = !zl.data.istgebaeude.isContentEmpty();
			// hier is true only when the entry was counted in the selected room, comparing
			// building, floor and room.
			boolean hier = gezaehlt && context.selectedRaum != null && zl.data.istgebaeude.isContentEqual(context.selectedRaum.pKey.gebaeude)
					&& zl.data.istetage.isContentEqual(context.selectedRaum.pKey.etage) && zl.data.istraum.isContentEqual(context.selectedRaum.pKey.raum);
			registerItem(new B2CustPlainText2(0, 0, 1, 1, zl.pKey.nummer.toExternalString().trim(), 1, context));
			// The description gets " (neu)" for entries flagged "X". It gets " (gezählt in …)"
			// with the actual location when the entry was counted in another room. It gets "
			// (umgesetzt)" when the entry was counted here, has a target location, and that target
			// location differs from here.
			registerItem(new B2CustPlainText2(2, 0, 1, 1, zl.data.bezeichnung.toString().trim()
					+ ("X".equals(zl.data.neu.toString().trim()) ? " (neu)" : "")
					+ (gezaehlt && !hier ? " (gezählt in " + (zl.data.istgebaeude.toString().trim() + " " + zl.data.istetage.toString().trim() + " "
							+ zl.data.istraum.toString().trim()).trim() + ")" : "")
					+ (hier && !zl.data.sollgebaeude.isContentEmpty() && !(zl.data.sollgebaeude.isContentEqual(zl.data.istgebaeude)
							&& zl.data.solletage.isContentEqual(zl.data.istetage) && zl.data.sollraum.isContentEqual(zl.data.istraum)) ? " (umgesetzt)" : ""), 1, context));
			// The target quantity appears only if the entry has a target building.
			registerItem(new B2CustPlainText2(4, 0, 1, 1, zl.data.sollgebaeude.isContentEmpty() ? "" : zl.data.sollmenge.toExternalString().trim(), 1, context));
			// The actual quantity appears only when the entry was counted in the selected room;
			// elsewhere the column stays empty.
			registerItem(new B2CustPlainText2(6, 0, 1, 1, hier ? zl.data.istmenge.toExternalString().trim() : "", 1, context));
		}
	}
}
