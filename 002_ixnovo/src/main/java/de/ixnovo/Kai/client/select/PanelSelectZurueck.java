/*
 * Builds the footer of the selection: a divider and the Abmelden button, which fires UP and
 * carries the mnemonic A.
 */
package de.ixnovo.Kai.client.select;

import java.awt.event.KeyEvent;

import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustSubPanel;

/**
 * Fuss der Auswahl: Abmelden (schliesst die Auswahl).
 * @category GUI
 */
class PanelSelectZurueck extends B2CustSubPanel {

	static int[] myColumns = { 2, 80, 15, 2 };
	static int[] myRows = { 1, 8 };

	public PanelSelectZurueck(int x, int y, int w, int h, ContextSelect context) {
		super(x, y, w, h, myRows, myColumns, context);
		// The divider spans columns 1 and 2 (80 + 15 wide), while the button sits in column 2
		// alone.
		registerItem(new B2CustHorizontalLine(1, 0, 2, context));
		registerItem("btnZurueck", new B2CustButton(2, 1, 1, 1, "Abmelden", 3, 1, context)).defineAction("UP").setMnemonic(KeyEvent.VK_A);
	}
}
