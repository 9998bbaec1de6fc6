/*
 * Builds a read-only grid of the rooms belonging to one aisle (`dtaGang`), with a close button
 * bound to "UP". The title is built from the inventory number and aisle number. The building,
 * floor and room headers come from the client record's labels (`dtaMandant`). The rows come from
 * the `RaumListeCache`, looked up with a search key built from the aisle's primary key, and each
 * cache entry becomes one row from grid row 4 downward.
 */
package de.ixnovo.Kai.client.gang;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText2;

/**
 * Die Raeume eines Gangs (Raumliste) mit Status und Bemerkung.
 * @category GUI
 */
public class PanelGangRaum extends B2CustMainPanel {

	/**
	 * Content sits in the odd columns 1, 3, 5, 7 and 9; the even entries (2, 1, 1, 1, 1, 2) are
	 * narrow gaps and margins between them.
	 */
	static int[] myColumns = { 2, 14, 1, 8, 1, 10, 1, 22, 1, 30, 2 };
	/**
	 * Row 1 holds the title and row 3 the column headers; rows 0 and 2 are gaps, and the room rows
	 * start at index 4.
	 */
	static int[] myRows = { 3, 8, 3, 8 };

	public PanelGangRaum(ContextGangRaum context) {
		super(myRows, myColumns, context);
		DialogController dc = (DialogController) context.controller;
		// The title spans columns 1 to 7 so that the joined inventory and aisle numbers fit in one
		// label.
		registerItem(new B2CustLabelText(1, 1, 7, 1, "Inventur " + context.abiStamm.pKey.abinummer.toString().trim() + ", Gang "
				+ context.dtaGang.pKey.gangnr.toString().trim(), 1, context));
		registerItem(new B2CustPlainText(1, 3, 1, 1, context.dtaMandant.data.bezeichnungGebaeude.toString().trim(), 1, context));
		registerItem(new B2CustPlainText(3, 3, 1, 1, context.dtaMandant.data.bezeichnungEtage.toString().trim(), 1, context));
		registerItem(new B2CustPlainText(5, 3, 1, 1, context.dtaMandant.data.bezeichnungRaum.toString().trim(), 1, context));
		registerItem(new B2CustPlainText(7, 3, 1, 1, "Status", 1, context));
		registerItem(new B2CustPlainText(9, 3, 1, 1, "Bemerkung", 1, context));
		int y = 4;
		// Rows appear in the iteration order of the map returned by `getAll` for the aisle key
		// with 0 as its second argument; an empty map yields no rows.
		for (DtaRaumListe rl : dc.cacheManager.get(RaumListeCache.class).getAll(KeyConverter.getRaumListeSKey(context.dtaGang.pKey, 0)).values()) {
			registerItem(new B2CustPlainText2(1, y, 1, 1, rl.pKey.gebaeude.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(3, y, 1, 1, rl.pKey.etage.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(5, y, 1, 1, rl.pKey.raum.toString().trim(), 1, context));
			// The status code is used directly as an index into `Const.raumStatus`, so a code
			// outside that array throws `ArrayIndexOutOfBoundsException`.
			registerItem(new B2CustPlainText2(7, y, 1, 1, Const.raumStatus[rl.data.status.getContent()], 1, context));
			// `y` is advanced only on the last cell of a row, so all five cells share one row and
			// `y` ends at the first free row.
			registerItem(new B2CustPlainText2(9, y++, 1, 1, rl.data.bemerkung.toString().trim(), 1, context));
		}
		// The button sits one row below the first free row, leaving a blank line; with two rooms
		// `y` ends at 6 and the button is placed at row 7.
		registerItem("btnSchliessen", new B2CustButton(9, y + 1, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");
		context.setCaption("Räume des Gangs");
	}
}
