/*
 * Form for one asset tableau, whose look depends on context.mode: 1 creates, 3 only shows, and any
 * other value edits. The key and the application and mode combos are editable only when creating,
 * and the description is locked only in mode 3. The field list PanelAnlTabBody is built unless an
 * application and mode are both set but have no XML tableau definition, in which case a message
 * replaces it. The buttons offered follow the same mode split, and every mode ends with UP.
 */
package de.ixnovo.Kai.client.anl;

import java.util.LinkedHashMap;
import java.util.Map;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.XML;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustComboBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustInputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustOutputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;

/**
 * Ein Anlagen-Tableau: Name, Bezeichnung, Anwendung und Modus (Dialog, Export, Import) und seine
 * Felder (PanelAnlTabBody, mit Filter). Modus 1 neu (Felder aus der Tableau-Definition der
 * Anwendung), 2 aendern, 3 anzeigen.
 * @category GUI
 */
public class PanelAnlTab extends B2CustMainPanel {

	static int[] myColumns = { 2, 16, 1, 30, 1, 16, 1, 24, 2 };
	static int[] myRows = { 3, 8, 3, 8, 8, 3, 8, 1, 100, 3, 1, 8, 8, 2 };

	public PanelAnlTab(ContextAnlTab context) {
		super(myRows, myColumns, context);
		// Only 1 and 3 are tested, so every other mode value gets the editing layout.
		boolean neu = context.mode == 1;
		boolean zu = context.mode == 3;
		registerItem(new B2CustLabelText(1, 1, 7, 1, neu ? "Neues Anlagen-Tableau" : "Anlagen-Tableau", 1, context));

		registerItem(new B2CustPlainText(1, 3, 1, 1, "Tableau", 1, context));
		// The tableau name is the key: it is an input only for a new tableau and read-only
		// otherwise.
		if (neu)
			registerItem("edtTabname", new B2CustInputField(3, 3, 1, 1, context.editItem.pKey.tabname, 1, 1, context));
		else
			registerItem("edtTabname", new B2CustOutputField(3, 3, 1, 1, context.editItem.pKey.tabname, 1, 1, context));
		registerItem(new B2CustPlainText(5, 3, 1, 1, "Bezeichnung", 1, context));
		registerItem("edtBezeichnung", new B2CustInputField(7, 3, 1, 1, context.editItem.data.bezeichnung, 1, 1, context)).sperren(zu);

		// Copies the entries in the iteration order of Const.anlBuNames into an insertion-ordered
		// map for the combo.
		Map<String, String> anwendungen = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : Const.anlBuNames.entrySet())
			anwendungen.put(e.getKey(), e.getValue());
		registerItem(new B2CustPlainText(1, 4, 1, 1, "Anwendung", 1, context));
		// Application and mode can only be chosen for a new tableau; both combos share the action
		// APPL.
		registerItem("cbxApplid", new B2CustComboBox(3, 4, 1, 1, context.editItem.data.applid, 1, context)).fuellen(anwendungen, true).sperren(!neu)
				.defineAction("APPL");
		registerItem(new B2CustPlainText(5, 4, 1, 1, "Modus", 1, context));
		registerItem("cbxApplmode", new B2CustComboBox(7, 4, 1, 1, context.editItem.data.applmode, 1, context)).fuellen(context.applModes).sperren(!neu)
				.defineAction("APPL");

		registerItem(new B2CustPlainText(1, 6, 1, 1, "Filter", 1, context));
		// The filter field and the button trigger the same action FILT.
		registerItem("edtFilter", new B2CustInputField(3, 6, 1, 1, context.filterText, 1, 1, context)).defineAction("FILT");
		registerItem("btnFiltern", new B2CustButton(5, 6, 1, 1, "Filtern", 3, 1, context)).defineAction("FILT");
		String applid = context.editItem.data.applid.toString().trim();
		String applmode = context.editItem.data.applmode.toString().trim();
		// The message appears only when both values are non-empty and no document exists; applid
		// "X" with an empty mode still builds the body.
		if (!applid.isEmpty() && !applmode.isEmpty() && XML.getAnlTabDocument(applid, applmode) == null) {
			registerItem(new B2CustPlainText(1, 8, 7, 1, "Für " + applid + "/" + applmode + " gibt es keine Tableau-Definition.", 1, context));
		} else {
			try {
				registerItem("pnlFelder", new PanelAnlTabBody(1, 8, 7, 1, 12, context));
			} catch (Exception e) {
				// Wraps any exception from building the body, keeping its message and cause, so
				// the constructor declares no checked exceptions.
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		registerItem(new B2CustHorizontalLine(1, 10, 7, context));
		if (neu) {
			registerItem("btnAnlegen", new B2CustButton(1, 11, 1, 1, "Anlegen", 3, 1, context)).defineAction("IWRT");
		} else if (!zu) {
			registerItem("btnSpeichern", new B2CustButton(1, 11, 1, 1, "Speichern", 3, 1, context)).defineAction("IUPD");
			registerItem("btnFeldNeu", new B2CustButton(3, 11, 1, 1, "Freies Feld neu", 3, 1, context)).defineAction("FNEU");
			registerItem("btnFeldAendern", new B2CustButton(5, 11, 1, 1, "Feld ändern", 3, 1, context)).defineAction("FAEN")
					.sperren(context.selectedItem == null);
		}
		// Showing a field and printing are offered in both edit and view mode, but not when
		// creating.
		if (!neu) {
			registerItem("btnFeldAnzeigen", new B2CustButton(7, 11, 1, 1, "Feld anzeigen", 3, 1, context)).defineAction("FANZ")
					.sperren(context.selectedItem == null);
			registerItem("btnDrucken", new B2CustButton(1, 12, 1, 1, "Drucken", 3, 1, context)).defineAction("DRUC");
		}
		// Labelled "Schließen" in view mode and "Abbrechen" otherwise; both send UP.
		registerItem("btnSchliessen", new B2CustButton(7, 12, 1, 1, zu ? "Schließen" : "Abbrechen", 3, 1, context)).defineAction("UP");
		context.setCaption("Anlagen-Tableau");
	}
}
