/*
 * Builds one read-only row of the Anlagentab grid from a DtaAnlTabField, placing B2CustPlainText2
 * labels into the cell layout given by myRows and myColumns. The first visual line shows field
 * name, description and data type, plus type-dependent details, and in Dialog application mode the
 * additive and mode labels for fields whose name starts with "A". The second line shows the
 * category with either the formula or the value list, and the update mode when the context carries
 * update modes. Everything is decided once in the constructor from the field data, the optional
 * modus element and the shared ContextAnlTab.
 */
package de.ixnovo.Kai.client.anl;

import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText2;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollZeilePanel;

import org.jdom2.Element;

/** Zeile in der Anlagentab
 */
class PanelAnlTabZeile extends B2CustScrollZeilePanel
{
	/**
	 * Shared layout arrays handed to the superclass. Labels are placed at rows 1 and 3 and at
	 * columns 1, 3, 5, 9 and 11.
	 */
	static int[] myRows = { 1, 6, 1, 6, 1 };
	static int[] myColumns =
		{ 1,11, 1,34, 1,25, 2,2, 1,2, 1,14, 1 };

	/** Zeile in der Anlagentab
	 */
	public PanelAnlTabZeile(int x, int y, int w, int h, DtaAnlTabField editTabItem, Element modus, boolean sperren, ContextAnlTab contextAnlTab) throws Exception
	{
		super(x, y, w, h, myRows, myColumns, sperren, editTabItem, contextAnlTab);

		// The field name in braces makes the first two item names unique per row. Later items
		// reuse fixed names such as "lblDatenTyp".
		String key = "{"+editTabItem.pKey.fieldName.getContent().trim()+"}";

		registerItem("lblFieldName"+key, new B2CustPlainText2( 1,1,1,1,
				editTabItem.pKey.fieldName.toString().trim(), 1, contextAnlTab));

		registerItem("lblBezeichnung"+key, new B2CustPlainText2( 3,1,1,1,
				editTabItem.data.bezeichnung.toString().trim(), 1, contextAnlTab));

		registerItem("lblDatenTyp", new B2CustPlainText2( 5,1,1,1,
				editTabItem.data.datatyp.toString().trim(), 1, contextAnlTab));

		// The type is compared by its external text. "Datum" adds the date format, "Text" and
		// "Schlüssel" add the length, and "Zahlen" adds length and scale, each glued onto the type
		// cell. Any other type gets no extra label.
		if (editTabItem.data.datatyp.toExternalString().trim().equals("Datum")) {
			registerItem("lblDatumFormat", new B2CustPlainText2( 5,1,1,1,
					editTabItem.data.dateformat.toString(), 1, contextAnlTab)).glueTo(1);

		} else if ( editTabItem.data.datatyp.toExternalString().trim().equals("Text") || editTabItem.data.datatyp.toExternalString().trim().equals("Schlüssel")) {
			registerItem("lblLaenge", new B2CustPlainText2( 5,1,1,1,
					editTabItem.data.len.toString(), 1, contextAnlTab)).glueTo(1);

		} else if ( editTabItem.data.datatyp.toExternalString().trim().equals("Zahlen")) {
			registerItem("lblLaenge", new B2CustPlainText2( 5,1,1,1,
					editTabItem.data.len.toString(), 1, contextAnlTab)).glueTo(1);

			registerItem("lblNachk", new B2CustPlainText2( 5,1,1,1,
					editTabItem.data.scale.toString(), 1, contextAnlTab)).glueTo(1);
		}

		//
		// isadditiv und modus lesen im Dialog Erstellen
		//
		if (contextAnlTab.editItem.data.applmode.toString().trim().equals("Dialog")) {
			// Additive and mode labels appear only when the application mode is "Dialog" and the
			// field name starts with "A".
			if (editTabItem.pKey.fieldName.toString().startsWith("A")) {
				if (modus != null) {
					// The additive label is skipped when no modus element was passed or it has no
					// "isadditiv" child.
					String lbl = modus.getChildText("isadditiv");
					if (lbl != null) {
						registerItem("lblAdditiv", new B2CustPlainText2( 9,1,1,1,
								lbl, 3, contextAnlTab));
					}
				}
				//
				// modus
				//
				String lbl = (String) contextAnlTab.modesAndRefs.get(editTabItem.data.modus.toString().trim());
				// A mode key missing from modesAndRefs is shown with "?", so a key "X" renders as
				// "X - ?".
				if (lbl == null)
					lbl = "?";

				registerItem("lblModus", new B2CustPlainText2( 11,1,1,1,
						editTabItem.data.modus.toString().trim() + " - " + lbl, 1, contextAnlTab));
			}
		}

		//
		// Ab hier 2. Ebene
		//
		registerItem("lblKategorie", new B2CustPlainText2( 1,3,1,1,
				editTabItem.data.kategorie.toString().trim(), 1, contextAnlTab));
		// "Formel" and "Werte2" show the formula across nine columns; every other category shows
		// the value list in the same cell.
		if (editTabItem.data.kategorie.toString().trim().equals("Formel")
				|| editTabItem.data.kategorie.toString().trim().equals("Werte2"))
		{
			registerItem("lblFormel", new B2CustPlainText2( 3,3,9,1,
					editTabItem.data.formel.toString().trim(), 1, contextAnlTab));

		} else {
			registerItem("lblWerte", new B2CustPlainText2( 3,3,9,1,
					editTabItem.data.werte.toString().trim(), 1, contextAnlTab));
		}


		//
		// updatemode
		//
		if ( contextAnlTab.anlbuUpdModes!=null) {
			String lbl = editTabItem.data.updatemode.toString().trim();
			// An empty update mode shows nothing. "A" becomes "A - automatisch", "M" becomes "M -
			// manuell", and any other code is shown as it is.
			if (lbl.length()>0) { /* wir stellen das nur da dar wo es auch einen Wert hat */
				if (lbl.equals("A"))
					lbl += " - automatisch";
				else if (lbl.equals("M"))
					lbl += " - manuell";

				registerItem("lblUpdateMode", new B2CustPlainText2( 11,3,1,1,
						lbl , 1, contextAnlTab));
			}
		}

	}
}
