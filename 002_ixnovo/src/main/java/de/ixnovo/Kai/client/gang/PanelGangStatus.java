/*
 * Sub-panel placed at column 1, row 10 of the parent grid and spanning nine columns, showing the
 * status of `context.editItem`. It shows a title with the aisle number, one checkbox per entry of
 * `context.chkStatus` labelled from `Const.gangStatus`, and Speichern (SAVE) and Abbrechen (CANCL)
 * buttons. Every checkbox fires STAT, and a remark field appears only when a fourth checkbox
 * exists and is set.
 */
package de.ixnovo.Kai.client.gang;

import de.ixnovo.Kai.Const;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustCheckBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustInputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustSubPanel;

/**
 * Status eines Gangs, eingeblendet unter der Gangliste: ein Klick auf ein gesetztes
 * Kontrollkaestchen waehlt diesen Status; bei "abgebrochen" eine Bemerkung.
 * @category GUI
 */
public class PanelGangStatus extends B2CustSubPanel {

	static int[] myColumns = { 18, 1, 20, 1, 20, 1, 20, 1, 20 };
	static int[] myRows = { 8, 8, 8 };

	public PanelGangStatus(ContextGangStatus context) {
		super(1, 10, 9, 1, myRows, myColumns, context);
		registerItem(new B2CustLabelText(0, 0, 3, 1, "Status Gang " + context.editItem.pKey.gangnr.toString().trim(), 1, context));
		// Checkbox `i` goes to column 2 + 2i, so `i` = 0 to 3 land in columns 2, 4, 6 and 8;
		// `Const.gangStatus` needs at least as many entries as `chkStatus`.
		for (int i = 0; i < context.chkStatus.length; i++)
			registerItem("chkStatus" + i, new B2CustCheckBox(2 + 2 * i, 1, 1, 1, context.chkStatus[i], Const.gangStatus[i], 1, context)).defineAction("STAT");
		// The length test comes first so index 3 is read only when it exists.
		if (context.chkStatus.length > 3 && context.chkStatus[3].isTrue()) {
			registerItem(new B2CustPlainText(0, 2, 1, 1, "Bemerkung", 1, context));
			// The remark input spans columns 2 to 4 and edits `editItem.data.bemerkung` in place.
			registerItem("edtBemerkung", new B2CustInputField(2, 2, 3, 1, context.editItem.data.bemerkung, 1, 1, context));
		}
		registerItem("btnSave", new B2CustButton(6, 2, 1, 1, "Speichern", 3, 1, context)).defineAction("SAVE");
		registerItem("btnCancel", new B2CustButton(8, 2, 1, 1, "Abbrechen", 3, 1, context)).defineAction("CANCL");
	}
}
