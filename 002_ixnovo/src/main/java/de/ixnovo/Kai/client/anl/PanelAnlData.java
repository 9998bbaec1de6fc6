/*
 * Builds the detail view of one asset: a title, then either the view component of the XML mask or
 * one row for each field of mAtf, then a line and the action buttons. cadXml takes precedence over
 * mAtf. If both are null, only the title, line and buttons appear. REFR and ANLS are offered only
 * in mode 1, and UP is always offered.
 */
package de.ixnovo.Kai.client.anl;

import java.awt.BorderLayout;

import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustElement;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;

/**
 * Ein Anlagegut: die Felder des Tableaus (mAtf) in der Sichtbarkeit des Aufrufs (origin), mit
 * XML-Maske (cadXml) deren Anzeige. Modus 1 bearbeitet (Speichern ANLS, Berechnen REFR), sonst nur
 * Anzeige.
 * @category GUI
 */
public class PanelAnlData extends B2CustMainPanel {

	static int[] myColumns = { 2, 100, 2 };
	static int[] myRows = { 3, 8, 3 };

	public PanelAnlData(ContextAnlDlg context) {
		super(myRows, myColumns, context);
		registerItem(new B2CustLabelText(1, 1, 1, 1, context.infoCaption != null ? context.infoCaption : "Anlagegut", 1, context));
		// y is the next free row and advances with each element placed, so with two visible fields
		// they sit in rows 3 and 4, the line in row 5 and the buttons in row 6.
		int y = 3;
		if (context.cadXml != null) {
			B2CustElement maske = new B2CustElement(1, y++, 1, 1, context) {
				private static final long serialVersionUID = 1L;
			};
			maske.add(context.cadXml.getViewComponent(), BorderLayout.CENTER);
			registerItem("pnlAnlMaske", maske);
		} else if (context.mAtf != null) {
			CtrlAnl ctrl = KaiClient.getInstance().getCtrlAnl();
			for (AnlTabField atf : context.mAtf.values()) {
				// Fields whose mode for this origin is "A" are skipped and take no row.
				if (ctrl.getAtfMode(atf, context.origin, context.mAtf).equals("A"))
					continue;
				registerItem(new PanelAnlFieldZeile(1, y++, 1, 1, atf, context.origin, context));
			}
		}
		registerItem(new B2CustHorizontalLine(1, y++, 1, context));
		// The line above used y++, so all buttons share row y and are not incremented further.
		if (context.mode == 1) {
			registerItem("btnBerechnen", new B2CustButton(1, y, 1, 1, "Berechnen", 3, 1, context)).defineAction("REFR");
			registerItem("btnSpeichern", new B2CustButton(1, y, 1, 1, "Speichern", 3, 1, context)).defineAction("ANLS").glueTo(2);
		}
		registerItem("btnSchliessen", new B2CustButton(1, y, 1, 1, "Schließen", 3, 1, context)).defineAction("UP").glueTo(2);
		// The caption uses the same fallback as the title label.
		context.setCaption(context.infoCaption != null ? context.infoCaption : "Anlagegut");
	}
}
