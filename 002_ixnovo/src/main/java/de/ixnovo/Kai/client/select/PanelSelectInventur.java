/*
 * Builds the Inventur tab in three divided sections. The overview and the master-data section need
 * grant 3, while the Gänge section is always shown.
 */
package de.ixnovo.Kai.client.select;

import java.awt.event.KeyEvent;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustTabbedElement;

/**
 * Reiter "Inventur": Uebersicht der Inventuren, Stammdaten einer Inventur und die Gaenge der
 * Erfassung.
 * @category GUI
 */
class PanelSelectInventur extends B2CustTabbedElement {

	static int[] myColumns = new int[] { 2, 25, 1, 8, 1, 8, 1, 8, 1, 8, 1, 15, 1, 15, 1, 15, 1 };
	/**
	 * Divider rows 1, 6, 11 and 16 have height 1. Labels go on the 6-high rows 3, 8 and 13, and
	 * buttons on the 10-high rows 4, 9 and 14.
	 */
	static int[] myRows = new int[] { 10, 1, 1, 6, 10, 2, 1, 1, 6, 10, 2, 1, 1, 6, 10, 2, 1, 1 };

	public PanelSelectInventur(ContextSelect context) {
		super(myRows, myColumns, context);
		DialogController dc = (DialogController) context.controller;

		registerItem(new B2CustHorizontalLine(1, 1, 15, context));
		registerItem(new B2CustHorizontalLine(1, 6, 15, context));
		registerItem(new B2CustHorizontalLine(1, 11, 15, context));
		registerItem(new B2CustHorizontalLine(1, 16, 15, context));

		// Without grant 3 the first two sections stay as empty framed space, since their dividers
		// are drawn regardless.
		if (dc.user.granted(3)) {
			registerItem(new B2CustLabelText(1, 3, 5, 1, "Übersicht der Inventuren", 1, context));
			// Each button has its own mnemonic: A, V and G.
			registerItem("btnAbiUebersicht", new B2CustButton(15, 4, 1, 1, "Anzeigen", 3, 1, context)).defineAction("ABIK").setMnemonic(KeyEvent.VK_A);
			registerItem(new B2CustLabelText(1, 8, 5, 1, "Inventur anlegen / bearbeiten", 1, context));
			registerItem("btnAbiStamm", new B2CustButton(15, 9, 1, 1, "Verwalten", 3, 1, context)).defineAction("ABIS").setMnemonic(KeyEvent.VK_V);
		}
		registerItem(new B2CustLabelText(1, 13, 5, 1, "Gänge / Erfassung", 1, context));
		registerItem("btnAbiGaenge", new B2CustButton(15, 14, 1, 1, "Öffnen", 3, 1, context)).defineAction("ABIB").setMnemonic(KeyEvent.VK_G);
	}
}
