/*
 * Builds the Anlagegüter tab: the Anlagenbuch search mask, embedded from context.contextAnlSKey's
 * view when one exists, above a divider and three action buttons.
 */
package de.ixnovo.Kai.client.select;

import java.awt.BorderLayout;

import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustElement;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustTabbedElement;

/**
 * Reiter "Anlagegueter": die Suchmaske der Anlagenbuchhaltung (/anlbu/searchView.xml) mit
 * Suchen, Zuruecksetzen und Excel-Export.
 * @category GUI
 */
class PanelSelectAnlagegut extends B2CustTabbedElement {

	static int[] myColumns = new int[] { 2, 25, 1, 8, 1, 8, 1, 8, 1, 8, 1, 15, 1, 15, 1, 15, 1 };
	static int[] myRows = new int[] { 10, 1, 1, 10, 1, 8, 2 };

	public PanelSelectAnlagegut(ContextSelect context) {
		super(myRows, myColumns, context);
		// Without a cadXml the mask element is left out, and the tab shows only the divider and
		// the buttons.
		if (context.contextAnlSKey.cadXml != null) {
			B2CustElement maske = new B2CustElement(1, 1, 15, 1, context) {
				private static final long serialVersionUID = 1L;
			};
			// The mask's view fills the element through BorderLayout.CENTER.
			maske.add(context.contextAnlSKey.cadXml.getViewComponent(), BorderLayout.CENTER);
			registerItem("pnlAnlSuche", maske);
		}
		registerItem(new B2CustHorizontalLine(1, 4, 15, context));
		// The three buttons use the 15-wide columns 11, 13 and 15 of row 5.
		registerItem("btnAnlSuchen", new B2CustButton(11, 5, 1, 1, "Suchen", 3, 1, context)).defineAction("ASUC");
		registerItem("btnAnlZuruecksetzen", new B2CustButton(13, 5, 1, 1, "Zurücksetzen", 3, 1, context)).defineAction("ACLR");
		registerItem("btnAnlExport", new B2CustButton(15, 5, 1, 1, "Excel-Export", 3, 1, context)).defineAction("AEXP");
	}
}
