/*
 * Builds the free field editor from a ContextFid, reading and writing context.editItem directly.
 * Mode 3 locks every input, and only mode 1 lets the name be edited. The datatype and category
 * decide which format and value fields appear. Their combo boxes and the rubric combo fire "REFR"
 * so the mask can be rebuilt for the new choice. Below sit the sub-panels for search field,
 * pattern and check, laptop synchronisation and the remark, then buttons firing IWRT, IUPD, IDEL
 * or UP by mode.
 */
package de.ixnovo.Kai.client.freeitemsdef;

import java.util.LinkedHashMap;
import java.util.Map;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaRubrik;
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
 * Definition eines freien Felds: Name, Bezeichnung, Rubrik und Position, Datentyp mit Format,
 * Kategorie (Werteliste, Formel), darunter Suchfeld/Muster/Pruefung (PanelFidOthers), die
 * Synchronisation fuer den Laptop (PanelFidLaptop) und die Bemerkung (PanelErweitertDatenBody).
 * Modus 1 neu, 2 aendern, 3 anzeigen. Datentyp und Kategorie bauen die Maske neu auf (REFR).
 * @category GUI
 */
public class PanelFid extends B2CustMainPanel {

	/**
	 * There are eleven columns: content goes in the 16-wide columns 1, 3, 5, 7 and 9, with gaps
	 * between them. Row 19, 30 high, holds the remark.
	 */
	static int[] myColumns = { 2, 16, 1, 16, 1, 16, 1, 16, 1, 16, 2 };
	static int[] myRows = { 3, 8, 3, 8, 8, 8, 8, 8, 8, 8, 8, 8, 3, 1, 3, 10, 3, 10, 3, 30, 3, 1, 8, 2 };

	public PanelFid(ContextFid context) {
		super(myRows, myColumns, context);
		DialogController dc = (DialogController) context.controller;
		// The name belongs to the primary key, so an existing field shows it as an output field
		// and only a new one gets an input.
		boolean zu = context.mode == 3;
		boolean neu = context.mode == 1;
		// Examples of the type label: "" gives "allgemein", "AB" with an empty Untertyp gives
		// "AB", and "AB" with "X" gives "AB / X".
		String typ = context.haupttyp.toString().trim().isEmpty() ? "allgemein"
				: context.haupttyp.toString().trim() + (context.untertyp.toString().trim().isEmpty() ? "" : " / " + context.untertyp.toString().trim());
		registerItem(new B2CustLabelText(1, 1, 9, 1, (neu ? "Neues freies Feld" : "Freies Feld") + " (" + typ + ")", 1, context));

		registerItem(new B2CustPlainText(1, 3, 1, 1, "Name", 1, context));
		if (neu)
			registerItem("edtName", new B2CustInputField(3, 3, 1, 1, context.editItem.pKey.name, 1, 1, context));
		else
			registerItem("edtName", new B2CustOutputField(3, 3, 1, 1, context.editItem.pKey.name, 1, 1, context));
		registerItem(new B2CustPlainText(5, 3, 1, 1, "Bezeichnung", 1, context));
		registerItem("edtBezeichnung", new B2CustInputField(7, 3, 3, 1, context.editItem.data.bezeichnung, 1, 1, context)).sperren(zu);

		// Rubriken des Buchungskreises (mit "0000")
		Map<String, DtaRubrik> mapRubrik = new LinkedHashMap<String, DtaRubrik>();
		Map<String, String> rubriken = new LinkedHashMap<String, String>();
		// mapRubrik, keyed by the external string, goes to the sub-panels. rubriken maps each
		// trimmed code to "code - Bezeichnung" for the combo. Both use the user's Mandant.
		for (DtaRubrik r : dc.cacheManager.get(RubrikCache.class).getAll(dc.user.getManHH(), context.cacheFilterModesList).values()) {
			mapRubrik.put(r.pKey.rubrik.toExternalString(), r);
			rubriken.put(r.pKey.rubrik.toString().trim(), r.pKey.rubrik.toString().trim() + " - " + r.data.bezeichnung.toString().trim());
		}
		registerItem(new B2CustPlainText(1, 4, 1, 1, "Rubrik", 1, context));
		registerItem("cbxRubrik", new B2CustComboBox(3, 4, 3, 1, context.editItem.data.rubrik, 1, context)).fuellen(rubriken).sperren(zu).defineAction("REFR");
		registerItem(new B2CustPlainText(7, 4, 1, 1, "Position", 1, context));
		registerItem("edtPosition", new B2CustInputField(9, 4, 1, 1, context.editItem.data.pos, 3, 1, context)).sperren(zu);

		String datatyp = context.editItem.data.datatyp.toString().trim();
		registerItem(new B2CustPlainText(1, 5, 1, 1, "Datentyp", 1, context));
		registerItem("cbxDatentyp", new B2CustComboBox(3, 5, 1, 1, context.editItem.data.datatyp, 1, context)).fuellen(Const.fidDataTypes).sperren(zu)
				.defineAction("REFR");
		// Url and Multi also get a length field, although checkFid requires a length above 0 only
		// for Text, Zahlen and Schlüssel.
		boolean mitLaenge = datatyp.equals("Text") || datatyp.equals("Zahlen") || datatyp.equals("Schlüssel") || datatyp.equals("Url") || datatyp.equals("Multi");
		if (mitLaenge) {
			registerItem(new B2CustPlainText(5, 5, 1, 1, "Länge", 1, context));
			registerItem("edtLaenge", new B2CustInputField(7, 5, 1, 1, context.editItem.data.len, 3, 1, context)).sperren(zu);
		}
		// Zahlen adds decimals and format flags. "leer bei 0" sits in row 5 beside the length,
		// because row 6 is full.
		if (datatyp.equals("Zahlen")) {
			registerItem(new B2CustPlainText(1, 6, 1, 1, "Nachkommastellen", 1, context));
			registerItem("edtScale", new B2CustInputField(3, 6, 1, 1, context.editItem.data.scale, 3, 1, context)).sperren(zu);
			registerItem("chkVorzeichen", new B2CustCheckBox(5, 6, 1, 1, context.editItem.data.withsign, "Vorzeichen", 1, context)).sperren(zu);
			registerItem("chkTausender", new B2CustCheckBox(7, 6, 1, 1, context.editItem.data.withthousandseparator, "Tausenderpunkt", 1, context)).sperren(zu);
			registerItem("chkNullen", new B2CustCheckBox(9, 6, 1, 1, context.editItem.data.withleadingzeroes, "führende Nullen", 1, context)).sperren(zu);
			registerItem("chkLeer", new B2CustCheckBox(9, 5, 1, 1, context.editItem.data.blankwhenzeroes, "leer bei 0", 1, context)).sperren(zu);
		} else if (datatyp.equals("Datum")) {
			// The stored keys are Java date patterns, while the labels show them in German
			// notation.
			Map<String, String> formate = new LinkedHashMap<String, String>();
			formate.put("dd.MM.yyyy", "TT.MM.JJJJ");
			formate.put("MM.yyyy", "MM.JJJJ");
			formate.put("yyyy", "JJJJ");
			registerItem(new B2CustPlainText(1, 6, 1, 1, "Datumsformat", 1, context));
			registerItem("cbxDatumsformat", new B2CustComboBox(3, 6, 1, 1, context.editItem.data.dateformat, 1, context)).fuellen(formate).sperren(zu);
		} else if (datatyp.equals("Schlüssel")) {
			registerItem(new B2CustPlainText(1, 6, 1, 1, "Format", 1, context));
			registerItem("edtKeyformat", new B2CustInputField(3, 6, 1, 1, context.editItem.data.keyformat, 1, 1, context)).sperren(zu);
			registerItem(new B2CustPlainText(5, 6, 1, 1, "Füllzeichen", 1, context));
			registerItem("edtFillchar", new B2CustInputField(7, 6, 1, 1, context.editItem.data.fillchar, 1, 1, context)).sperren(zu);
			Map<String, String> ausrichtung = new LinkedHashMap<String, String>();
			ausrichtung.put("links", "links");
			ausrichtung.put("rechts", "rechts");
			registerItem("cbxAusrichtung", new B2CustComboBox(9, 6, 1, 1, context.editItem.data.alignment, 1, context)).fuellen(ausrichtung, true).sperren(zu);
		}

		String kategorie = context.editItem.data.kategorie.toString().trim();
		registerItem(new B2CustPlainText(1, 7, 1, 1, "Kategorie", 1, context));
		Map<String, String> kategorien = new LinkedHashMap<String, String>();
		for (String k : context.catList)
			kategorien.put(k, k.isEmpty() ? "Eingabe" : k);
		registerItem("cbxKategorie", new B2CustComboBox(3, 7, 1, 1, context.editItem.data.kategorie, 1, context)).fuellen(kategorien).sperren(zu).defineAction("REFR");
		// The values field and the formula field appear only for the categories whose checks in
		// CtrlFid require them.
		if (kategorie.equals("Werte")) {
			registerItem(new B2CustPlainText(1, 8, 1, 1, "Werte (mit ; getrennt)", 1, context));
			registerItem("edtWerte", new B2CustInputField(3, 8, 7, 1, context.editItem.data.werte, 1, 1, context)).sperren(zu);
		}
		if (kategorie.equals("Formel") || kategorie.equals("Werte2")) {
			registerItem(new B2CustPlainText(1, 9, 1, 1, kategorie.equals("Formel") ? "Formel" : "Werte-Formel", 1, context));
			registerItem("edtFormel", new B2CustInputField(3, 9, 7, 1, context.editItem.data.formel, 1, 1, context)).sperren(zu);
		}
		registerItem(new B2CustPlainText(1, 10, 1, 1, "Aufteilung", 1, context));
		registerItem("edtAufteilung", new B2CustInputField(3, 10, 1, 1, context.editItem.data.aufteilung, 1, 1, context)).sperren(zu);
		registerItem(new B2CustPlainText(5, 10, 1, 1, "Fremdschlüssel", 1, context));
		registerItem("edtFremdschluessel", new B2CustInputField(7, 10, 3, 1, context.editItem.data.fremdschluessel, 1, 1, context)).sperren(zu);

		registerItem(new B2CustHorizontalLine(1, 12, 9, context));
		registerItem(new PanelFidOthers(1, 15, 9, 1, zu, mapRubrik, context));
		registerItem(new PanelFidLaptop(1, 17, 9, 1, zu, mapRubrik, context));
		registerItem(new B2CustPlainText(1, 18, 1, 1, "Bemerkung", 1, context));
		registerItem(new PanelErweitertDatenBody(1, 19, 9, 1, context));

		registerItem(new B2CustHorizontalLine(1, 21, 9, context));
		// Mode 1 shows "Hinzufügen" (IWRT) and mode 2 shows "Speichern" (IUPD). Mode 3 has no save
		// button, and "Löschen" appears only in mode 2.
		if (context.mode == 1)
			registerItem("btnSpeichern", new B2CustButton(5, 22, 1, 1, "Hinzufügen", 3, 1, context)).defineAction("IWRT");
		else if (context.mode == 2)
			registerItem("btnSpeichern", new B2CustButton(5, 22, 1, 1, "Speichern", 3, 1, context)).defineAction("IUPD");
		if (!neu && !zu)
			registerItem("btnLoeschen", new B2CustButton(3, 22, 1, 1, "Löschen", 3, 1, context)).defineAction("IDEL");
		// Only the label changes with the mode; the action is always UP.
		registerItem("btnSchliessen", new B2CustButton(9, 22, 1, 1, zu ? "Schließen" : "Abbrechen", 3, 1, context)).defineAction("UP");
		context.setCaption("Freies Feld");
		// Focus starts on the name for a new field, and otherwise on Bezeichnung, because the name
		// is not editable then.
		context.setFocusCandidateName(neu ? "edtName" : "edtBezeichnung");
	}
}
