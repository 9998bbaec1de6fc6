/*
 * Shows the inventory items collected in a ContextSammelInventar as a list of number and
 * description with a Schließen button. The grid rows are computed from the list size before the
 * panel is built.
 */
package de.ixnovo.Kai.client.sammelInventar;

import java.util.Arrays;

import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText2;

/**
 * Liste der in der Sammelerfassung angelegten Inventargueter.
 * @category GUI
 */
public class PanelSammelInventar extends B2CustMainPanel {

	static int[] myColumns = { 2, 30, 1, 50, 1, 15, 2 };
	static int[] myRows = { 3, 8, 3, 8 };

	public PanelSammelInventar(ContextSammelInventar context) {
		super(buildRows(context), myColumns, context);
		registerItem(new B2CustLabelText(1, 1, 3, 1, "Angelegte Inventargüter", 1, context));
		int y = 3;
		for (DtaInv inv : context.inventarList) {
			registerItem(new B2CustPlainText2(1, y, 1, 1, inv.pKey.nummer.toString().trim(), 1, context));
			registerItem(new B2CustPlainText2(3, y++, 1, 1, inv.data.bez.toString().trim(), 1, context));
		}
		// After the loop y is 3 + n, so the button lands in the last row, n + 4.
		registerItem("btnSchliessen", new B2CustButton(5, y + 1, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");
		context.setCaption("Sammelerfassung");
	}

	/**
	 * Static because it runs inside the super() call. For n items the rows are: margin, heading,
	 * gap, n entry rows of height 8, gap, button row. With n = 2 this gives {3, 8, 3, 8, 8, 3, 8},
	 * and with n = 0 it gives {3, 8, 3, 3, 8}.
	 */
	private static int[] buildRows(ContextSammelInventar context) {
		int n = context.inventarList.size();
		int[] rows = Arrays.copyOf(myRows, n + 5);
		for (int i = 3; i < n + 3; i++) {
			rows[i] = myRows[3];
		}
		rows[n + 3] = myRows[2];
		rows[n + 4] = myRows[3];
		return rows;
	}
}
