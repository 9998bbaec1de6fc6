/*
 * Builds the one-row header of the selection: a Mandant combo and a Buchungskreis combo, both
 * bound to the key of context.dtaMan and both firing IHAUS. The Buchungskreis list holds only the
 * entries for the Mandant set when the panel is built.
 */
package de.ixnovo.Kai.client.select;

import java.util.LinkedHashMap;
import java.util.Map;

import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustComboBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustSubPanel;

/**
 * Kopf der Auswahl: Mandant und Buchungskreis, mit denen gearbeitet wird; ein Wechsel loest
 * "IHAUS" aus.
 * @category GUI
 */
class PanelSelectMandantHaushalt extends B2CustSubPanel {

	static int[] myColumns = { 2, 12, 1, 40, 2, 14, 1, 40, 2 };
	static int[] myRows = { 8 };

	public PanelSelectMandantHaushalt(int x, int y, int w, int h, ContextSelect context) {
		super(x, y, w, h, myRows, myColumns, context);

		// Each entry maps the untrimmed Mandant key to a trimmed "key - Bezeichnung" text. Without
		// a manMap the list stays empty.
		Map<String, String> mandanten = new LinkedHashMap<String, String>();
		if (context.manMap != null)
			for (DtaMandant m : context.manMap.values())
				mandanten.put(m.pKey.getMandant(), m.pKey.getMandant().trim() + " - " + m.data.bezeichnung.toString().trim());
		Map<String, String> buchungskreise = new LinkedHashMap<String, String>();
		// bucKrMap is keyed by Mandant. A missing map or Mandant entry gives an empty list, but
		// context.dtaMan itself must be set, because it is read here and in the combos.
		if (context.bucKrMap != null && context.bucKrMap.get(context.dtaMan.pKey.getMandant()) != null)
			for (DtaMandant b : context.bucKrMap.get(context.dtaMan.pKey.getMandant()).values())
				buchungskreise.put(b.pKey.getBucKr(), b.pKey.getBucKr().trim() + " - " + b.data.bezeichnung.toString().trim());

		registerItem(new B2CustPlainText(1, 0, 1, 1, "Mandant", 1, context));
		registerItem("cbxMandant", new B2CustComboBox(3, 0, 1, 1, context.dtaMan.pKey.mandant, 1, context)).fuellen(mandanten).defineAction("IHAUS");
		registerItem(new B2CustPlainText(5, 0, 1, 1, "Buchungskreis", 1, context));
		registerItem("cbxBuchungskreis", new B2CustComboBox(7, 0, 1, 1, context.dtaMan.pKey.haushalt, 1, context)).fuellen(buchungskreise)
				.defineAction("IHAUS");
	}
}
