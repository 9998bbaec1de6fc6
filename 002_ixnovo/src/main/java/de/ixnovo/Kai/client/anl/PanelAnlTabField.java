/*
 * Builds the form for one field of an asset tableau from a ContextAnlTabField. Which rows appear
 * and which inputs are locked depend on the context's mode, its write protection and the first
 * letter of the field name. Each input is registered under a name and bound to a data element of
 * context.editItem. The rows that depend on data type and category are chosen once, from the
 * values read during construction. The bottom row holds buttons with the action codes for create,
 * save, delete and close.
 */
package de.ixnovo.Kai.client.anl;

import java.util.LinkedHashMap;
import java.util.Map;

import de.ixnovo.Kai.Const;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustCheckBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustComboBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustInputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustOutputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;

/**
 * Ein Feld eines Anlagen-Tableaus: Bezeichnung, Datentyp und Format (nur freie Felder "Z" aenderbar),
 * Modus (Sichtbarkeit), Kategorie mit Formel bzw. Werten, Quelle (virtuelle Felder "X"),
 * Abgleichmodus und Bemerkung. Modus 1 neu, 2 aendern, 3 anzeigen.
 * @category GUI
 */
public class PanelAnlTabField extends B2CustMainPanel {

	static int[] myColumns = { 2, 16, 1, 24, 1, 16, 1, 24, 2 };
	static int[] myRows = { 3, 8, 3, 8, 8, 8, 8, 8, 8, 8, 8, 3, 30, 3, 1, 8, 2 };

	public PanelAnlTabField(ContextAnlTabField context) {
		super(myRows, myColumns, context);
		// The form is read-only when displaying (mode 3) or when the tableau is write-protected,
		// and this locks almost every input below.
		boolean zu = context.mode == 3 || context.writeProtected;
		boolean neu = context.mode == 1;
		// A field name that starts with "Z" after trimming counts as a free field, whose format
		// stays changeable on existing entries.
		boolean frei = context.editItem.pKey.fieldName.toString().trim().startsWith("Z");
		// Format inputs are editable only when the form is not read-only and the field is either
		// new or free. For example, mode 2 with "Z01" gives true, mode 2 with "A01" gives false,
		// and mode 3 always gives false.
		boolean format = !zu && (neu || frei);
		registerItem(new B2CustLabelText(1, 1, 7, 1, "Feld des Tableaus " + context.dtaAnlTab.pKey.tabname.toString().trim(), 1, context));

		registerItem(new B2CustPlainText(1, 3, 1, 1, "Feldname", 1, context));
		// The field name can be typed only when creating; otherwise it is shown as output.
		if (neu)
			registerItem("edtFieldName", new B2CustInputField(3, 3, 1, 1, context.editItem.pKey.fieldName, 1, 1, context));
		else
			registerItem("edtFieldName", new B2CustOutputField(3, 3, 1, 1, context.editItem.pKey.fieldName, 1, 1, context));
		registerItem(new B2CustPlainText(5, 3, 1, 1, "Bezeichnung", 1, context));
		registerItem("edtBezeichnung", new B2CustInputField(7, 3, 1, 1, context.editItem.data.bezeichnung, 1, 1, context)).sperren(zu);

		// The data type is read once here, so the type-specific rows below follow the type stored
		// at construction.
		String datatyp = context.editItem.data.datatyp.toString().trim();
		registerItem(new B2CustPlainText(1, 4, 1, 1, "Datentyp", 1, context));
		// Changing the data type sends action REFR, and the choices come from Const.atfDataTypes.
		registerItem("cbxDatentyp", new B2CustComboBox(3, 4, 1, 1, context.editItem.data.datatyp, 1, context)).fuellen(Const.atfDataTypes).sperren(!format)
				.defineAction("REFR");
		// Length is offered for every type except Schalter and Datum.
		if (!datatyp.equals("Schalter") && !datatyp.equals("Datum")) {
			registerItem(new B2CustPlainText(5, 4, 1, 1, "Länge", 1, context));
			registerItem("edtLaenge", new B2CustInputField(7, 4, 1, 1, context.editItem.data.len, 3, 1, context)).sperren(!format);
		}
		// At most one of these three blocks fills row 5, for Zahlen, Datum or Schlüssel; any other
		// type leaves row 5 empty.
		if (datatyp.equals("Zahlen")) {
			registerItem(new B2CustPlainText(1, 5, 1, 1, "Nachkommastellen", 1, context));
			registerItem("edtScale", new B2CustInputField(3, 5, 1, 1, context.editItem.data.scale, 3, 1, context)).sperren(!format);
			registerItem("chkTausender", new B2CustCheckBox(5, 5, 1, 1, context.editItem.data.withthousandseparator, "Tausenderpunkt", 1, context)).sperren(!format);
			registerItem("chkVorzeichen", new B2CustCheckBox(7, 5, 1, 1, context.editItem.data.withsign, "Vorzeichen", 1, context)).sperren(!format);
		} else if (datatyp.equals("Datum")) {
			registerItem(new B2CustPlainText(1, 5, 1, 1, "Datumsformat", 1, context));
			registerItem("cbxDatumsformat", new B2CustComboBox(3, 5, 1, 1, context.editItem.data.dateformat, 1, context))
					.fuellen(new String[] { "31.12.2004", "12.2004", "2004" }).sperren(!format);
		} else if (datatyp.equals("Schlüssel")) {
			registerItem(new B2CustPlainText(1, 5, 1, 1, "Format", 1, context));
			registerItem("cbxKeyformat", new B2CustComboBox(3, 5, 1, 1, context.editItem.data.keyformat, 1, context))
					.fuellen(new String[] { "alle Zeichen", "nur Ziffern" }).sperren(!format);
			registerItem(new B2CustPlainText(5, 5, 1, 1, "Füllzeichen / Ausrichtung", 1, context));
			registerItem("edtFillchar", new B2CustInputField(7, 5, 1, 1, context.editItem.data.fillchar, 1, 1, context)).sperren(!format);
			// This combo box is placed at the same position 7,5 as edtFillchar, followed by
			// glueTo(1).
			registerItem("cbxAlignment", new B2CustComboBox(7, 5, 1, 1, context.editItem.data.alignment, 1, context))
					.fuellen(new String[] { "links", "rechts" }).sperren(!format).glueTo(1);
		}

		registerItem(new B2CustPlainText(1, 6, 1, 1, "Modus", 1, context));
		// The LinkedHashMap keeps the order of modesAndRefs and maps each key to the text "key -
		// value". A null modesAndRefs gives an empty list.
		Map<String, String> modi = new LinkedHashMap<String, String>();
		if (context.modesAndRefs != null)
			for (Map.Entry<String, String> e : context.modesAndRefs.entrySet())
				modi.put(e.getKey(), e.getKey() + " - " + e.getValue());
		// The mode is also locked when the context marks it protected, even if the rest of the
		// form is editable.
		registerItem("cbxModus", new B2CustComboBox(3, 6, 3, 1, context.editItem.data.modus, 1, context)).fuellen(modi, true)
				.sperren(zu || context.ismodeprotected);

		String kategorie = context.editItem.data.kategorie.toString().trim();
		registerItem(new B2CustPlainText(1, 7, 1, 1, "Kategorie", 1, context));
		registerItem("cbxKategorie", new B2CustComboBox(3, 7, 1, 1, context.editItem.data.kategorie, 1, context))
				.fuellen(new String[] { "Manuell", "Werte", "Werte2", "Formel" }).sperren(zu).defineAction("REFR");
		// Werte2 shows both the formula row and the values row, while Manuell shows neither.
		if (kategorie.equals("Formel") || kategorie.equals("Werte2")) {
			registerItem(new B2CustPlainText(1, 8, 1, 1, "Formel", 1, context));
			registerItem("edtFormel", new B2CustInputField(3, 8, 5, 1, context.editItem.data.formel, 1, 1, context)).sperren(zu);
		}
		if (kategorie.equals("Werte") || kategorie.equals("Werte2")) {
			registerItem(new B2CustPlainText(1, 9, 1, 1, "Werte", 1, context));
			registerItem("edtWerte", new B2CustInputField(3, 9, 5, 1, context.editItem.data.werte, 1, 1, context)).sperren(zu);
		}
		// The source row appears for virtual fields or for names starting with "X".
		if (context.isvirtual || context.editItem.pKey.fieldName.toString().trim().startsWith("X")) {
			registerItem(new B2CustPlainText(1, 10, 1, 1, "Quelle", 1, context));
			registerItem("edtSource", new B2CustInputField(3, 10, 1, 1, context.editItem.data.source, 1, 1, context)).sperren(zu || context.isquelleprotected);
		}
		// Without update modes the Abgleich row is left out. Keys may be of any type and are
		// turned into strings with String.valueOf, so a key 1 becomes "1".
		if (context.anlbuUpdModes != null) {
			Map<String, String> upd = new LinkedHashMap<String, String>();
			for (Map.Entry<Object, String> e : context.anlbuUpdModes.entrySet())
				upd.put(String.valueOf(e.getKey()), e.getValue());
			registerItem(new B2CustPlainText(5, 10, 1, 1, "Abgleich", 1, context));
			registerItem("cbxUpdateMode", new B2CustComboBox(7, 10, 1, 1, context.editItem.data.updatemode, 1, context)).fuellen(upd, true).sperren(zu);
		}
		registerItem(new B2CustPlainText(1, 11, 1, 1, "Bemerkung", 1, context));
		registerItem(new PanelErweitertDatenBody(1, 12, 7, 1, context));

		registerItem(new B2CustHorizontalLine(1, 14, 7, context));
		// New entries get Anlegen (IWRT), editable ones get Speichern (IUPD), and read-only ones
		// get no save button.
		if (neu)
			registerItem("btnAnlegen", new B2CustButton(1, 15, 1, 1, "Anlegen", 3, 1, context)).defineAction("IWRT");
		else if (!zu)
			registerItem("btnSpeichern", new B2CustButton(1, 15, 1, 1, "Speichern", 3, 1, context)).defineAction("IUPD");
		// Delete is offered only for existing, editable fields whose name starts with "Z" or "X".
		if (!neu && !zu && (frei || context.editItem.pKey.fieldName.toString().trim().startsWith("X")))
			registerItem("btnLoeschen", new B2CustButton(3, 15, 1, 1, "Löschen", 3, 1, context)).defineAction("IDEL");
		// The label reads Schließen when nothing can be edited and Abbrechen otherwise; both send
		// UP.
		registerItem("btnSchliessen", new B2CustButton(7, 15, 1, 1, zu ? "Schließen" : "Abbrechen", 3, 1, context)).defineAction("UP");
		context.setCaption("Feld des Anlagen-Tableaus");
	}
}
