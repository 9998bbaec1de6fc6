/*
 * Builds the dialog for one inventory item from `ContextInv`, advancing a running row `y` from top
 * to bottom. It shows a header with the Muster or Inventargut label and the client key, the base
 * fields, then the free fields grouped by rubric, then a button row that depends on the mode.
 * Fields are locked (`sperren`) in show and delete mode, and the number is editable only on
 * insert. Dependent combos (subtype, floor, room, area) are filled only when their parent value is
 * set and stay empty otherwise; type combos fire TYPU and building, floor and org-unit combos fire
 * CHGT.
 */
package de.ixnovo.Kai.client.inventar;

import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.cache.BereichCache;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.MengeneinheitCache;
import de.ixnovo.Kai.cache.OrgeinheitCache;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustComboBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustInputArea;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustInputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustMainPanel;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustOutputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;

/**
 * Dialog eines Inventarguts: Grunddaten (Nummer, Texte, Typ, Standort, Org.-Einheit, Menge,
 * Zugang/Abgang, Muster), darunter die Freifelder nach Rubriken.
 * @category GUI
 */
public class PanelInv extends B2CustMainPanel {

	/**
	 * Labels sit in column 1 (second labels in column 5), and fields start in columns 3, 5 or 7.
	 */
	static int[] myColumns = { 2, 18, 1, 20, 1, 20, 1, 20, 1, 16, 2 };
	static int[] myRows = { 3, 8 };

	public PanelInv(ContextInv context) {
		super(myRows, myColumns, context);
		DialogController dc = (DialogController) context.controller;
		DtaInv inv = context.inv;
		// `zu` is true in show and delete mode and locks every editable field below.
		boolean zu = context.isModeShow() || context.isModeDelete();
		int y = 1;

		// The header reads "Muster" when the number falls in the template range.
		registerItem(new B2CustLabelText(1, y, 3, 1, CtrlInventar.isMuster(inv) ? "Muster" : "Inventargut", 1, context));
		registerItem(new B2CustPlainText(5, y++, 3, 1, inv.pKey.manHH.mandant.toString().trim() + " / " + inv.pKey.manHH.haushalt.toString().trim(), 1, context));

		text(context, y, "Nummer", null);
		// The number is an input only on insert, so an existing item's key cannot be edited here.
		if (context.isModeInsert())
			registerItem("edtNummer", new B2CustInputField(3, y++, 1, 1, inv.pKey.nummer, 1, 1, context));
		else
			registerItem("edtNummer", new B2CustOutputField(3, y++, 1, 1, inv.pKey.nummer, 1, 1, context));
		text(context, y, "Bezeichnung", null);
		registerItem("edtBez", new B2CustInputField(3, y++, 5, 1, inv.data.bez, 1, 1, context)).sperren(zu);
		text(context, y, "Beschreibung", null);
		// The description area spans three rows, so `y` advances by 3 instead of 1.
		registerItem("edtBeschreib", new B2CustInputArea(3, y, 5, 255, 3, inv.data.beschreib, 1, 1, context)).sperren(zu);
		y += 3;

		text(context, y, "Typ", null);
		registerItem("cbxHaupttyp", new B2CustComboBox(3, y, 3, 1, inv.data.hauptTyp, 1, context))
				.fuellen(liste(dc.cacheManager.get(HTypenCache.class).getAll(dc.user.getManHH()), "haupttyp"), true).defineAction("TYPU").sperren(zu);
		// The subtype list is keyed by client and main type; while no main type is set, the combo
		// gets an empty map.
		registerItem("cbxUntertyp", new B2CustComboBox(7, y++, 3, 1, inv.data.unterTyp, 1, context))
				.fuellen(inv.data.hauptTyp.isContentEmpty() ? new LinkedHashMap<String, String>()
						: liste(dc.cacheManager.get(UTypenCache.class).getAll(KeyConverter.getHTypeKey(dc.user.getManHH(), inv.data.hauptTyp.toString())), "untertyp"), true)
				.defineAction("TYPU").sperren(zu);

		text(context, y, "Standort", null);
		registerItem("cbxGebaeude", new B2CustComboBox(3, y, 1, 1, inv.data.gebaeude, 1, context))
				.fuellen(liste(dc.cacheManager.get(GebaeudeCache.class).getAll(dc.user.getManHH()), "gebaeude"), true).defineAction("CHGT").sperren(zu);
		registerItem("cbxEtage", new B2CustComboBox(5, y, 1, 1, inv.data.etage, 1, context))
				.fuellen(inv.data.gebaeude.isContentEmpty() ? new LinkedHashMap<String, String>()
						: liste(dc.cacheManager.get(EtageCache.class).getAll(KeyConverter.getGebaudeKey(dc.user.getManHH(), inv.data.gebaeude.toString())), "etage"), true)
				.defineAction("CHGT").sperren(zu);
		// The room list is keyed by client, building and floor, stays empty while no floor is
		// chosen, and fires no action.
		registerItem("cbxRaum", new B2CustComboBox(7, y++, 1, 1, inv.data.raum, 1, context))
				.fuellen(inv.data.etage.isContentEmpty() ? new LinkedHashMap<String, String>()
						: liste(dc.cacheManager.get(RaumCache.class).getAll(
								KeyConverter.getEtageKey(dc.user.getManHH(), inv.data.gebaeude.toString(), inv.data.etage.toString())), "raum"), true)
				.sperren(zu);

		text(context, y, "Org.-Einheit", null);
		registerItem("cbxOrgeinheit", new B2CustComboBox(3, y, 3, 1, inv.data.orgEinheit, 1, context))
				.fuellen(liste(dc.cacheManager.get(OrgeinheitCache.class).getAll(dc.user.getManHH()), "orgeinheit"), true).defineAction("CHGT").sperren(zu);
		// The area list depends on the org unit in the same way the subtype list depends on the
		// main type.
		registerItem("cbxBereich", new B2CustComboBox(7, y++, 3, 1, inv.data.bereich, 1, context))
				.fuellen(inv.data.orgEinheit.isContentEmpty() ? new LinkedHashMap<String, String>()
						: liste(dc.cacheManager.get(BereichCache.class).getAll(KeyConverter.getOrgeinheitKey(dc.user.getManHH(), inv.data.orgEinheit.toString())), "bereich"), true)
				.sperren(zu);

		text(context, y, "Menge", null);
		registerItem("edtMenge", new B2CustInputField(3, y, 1, 1, inv.data.menge, 3, 1, context)).sperren(zu);
		registerItem("cbxEinheit", new B2CustComboBox(5, y++, 1, 1, inv.data.einheit, 1, context))
				.fuellen(liste(dc.cacheManager.get(MengeneinheitCache.class).getAll(dc.user.getManHH()), "einheit"), true).sperren(zu);

		text(context, y, "Zugang", null);
		registerItem("edtDatumZugang", new B2CustInputField(3, y, 1, 1, inv.data.datumZugang, 1, 1, context)).sperren(zu);
		// The second label on this row goes in column 5, with its field spanning columns 7 to 9.
		text(context, y, "Fremdschlüssel", 5);
		registerItem("edtFremdschluessel", new B2CustInputField(7, y++, 3, 1, inv.data.fremdschluessel, 1, 1, context)).sperren(zu);

		text(context, y, "Abgang", null);
		// The abgang codes are fixed in the code, and the `LinkedHashMap` keeps the order A, U, L.
		Map<String, String> kz = new LinkedHashMap<String, String>();
		kz.put("A", "A - abgegangen");
		kz.put("U", "U - ungeklärt");
		kz.put("L", "L - gelöscht");
		registerItem("cbxKzAbgang", new B2CustComboBox(3, y, 1, 1, inv.data.kzAbgang, 1, context)).fuellen(kz, true).sperren(zu);
		registerItem("edtDatumAbgang", new B2CustInputField(5, y, 1, 1, inv.data.datumAbgang, 1, 1, context)).sperren(zu);
		registerItem("edtGrundAbgang", new B2CustInputField(7, y++, 3, 1, inv.data.grundabgang, 1, 1, context)).sperren(zu);

		text(context, y, "Muster", null);
		registerItem("edtInvMuster", new B2CustInputField(3, y, 1, 1, inv.data.invMuster, 1, 1, context)).sperren(zu);
		text(context, y, "Erfasst", 5);
		registerItem(new B2CustOutputField(7, y++, 1, 1, inv.data.datumErfassung, 1, 1, context));
		// The inventory row appears only when a last inventory date or an inventory number is
		// present, and shows both as output only.
		if (!inv.data.datumLetzteInventur.isContentEmpty() || !inv.data.abinummer.isContentEmpty()) {
			text(context, y, "Letzte Inventur", null);
			registerItem(new B2CustOutputField(3, y, 1, 1, inv.data.datumLetzteInventur, 1, 1, context));
			text(context, y, "Inventur", 5);
			registerItem(new B2CustOutputField(7, y++, 1, 1, inv.data.abinummer, 1, 1, context));
		}
		// The asset row appears only when `anlkey` is set, showing `applid` and `anlkey` joined by
		// a space.
		if (!inv.data.anlkey.isContentEmpty()) {
			text(context, y, "Anlagegut", null);
			registerItem(new B2CustOutputField(3, y++, 5, 1, inv.data.applid.toString().trim() + " " + inv.data.anlkey.toString().trim(), 1, 1, context));
		}

		// Freifelder nach Rubriken
		Map<String, DtaRubrik> rubriken = dc.cacheManager.get(RubrikCache.class).getAll(dc.user.getManHH());
		// Starting with null makes the first free field open a group; a new line and heading
		// follow whenever the rubric changes, so equal rubrics must be adjacent in `freeItems`.
		String rubrik = null;
		for (FreeItem fi : context.freeItems.values()) {
			if (!fi.getRubrik().equals(rubrik)) {
				rubrik = fi.getRubrik();
				registerItem(new B2CustHorizontalLine(1, y++, 9, context));
				DtaRubrik dtaRubrik = rubriken.get(rubrik);
				// A rubric missing from the cache is shown by its trimmed code instead of its
				// description.
				registerItem(new B2CustLabelText(1, y++, 5, 1, dtaRubrik == null ? rubrik.trim() : dtaRubrik.data.bezeichnung.toString().trim(), 1, context));
			}
			text(context, y, fi.getBezeichnung().trim(), null);
			// The field type decides the control: a formula is output only; a non-formula with a
			// non-empty `String[]` value list becomes a combo; anything else is an input firing
			// REFR. A formula with a value list is still output only.
			boolean formel = fi.getKategorie().trim().equals("Formel");
			Object werte = fi.getWerteVorrat();
			if (!formel && werte instanceof String[] && ((String[]) werte).length > 0)
				registerItem("fi" + fi.getName().trim(), new B2CustComboBox(3, y++, 5, 1, fi.getDataItem(), 1, context)).fuellen(werte, true).sperren(zu);
			else if (formel)
				registerItem("fi" + fi.getName().trim(), new B2CustOutputField(3, y++, 5, 1, fi.getDataItem(), 1, 1, context));
			else
				registerItem("fi" + fi.getName().trim(), new B2CustInputField(3, y++, 5, 1, fi.getDataItem(), 1, 1, context)).defineAction("REFR")
						.sperren(zu);
		}

		// Aktionen
		registerItem(new B2CustHorizontalLine(1, y++, 9, context));
		// Insert mode offers Mehrfach anlegen (ISAM) and Speichern (IWRT), and update mode offers
		// Löschen (IDEL) and Speichern (IUPD). Every other mode, including delete, gets Etiketten,
		// optionally Drucken and Ändern.
		if (context.isModeInsert()) {
			registerItem("btnMehrfach", new B2CustButton(5, y, 1, 1, "Mehrfach anlegen", 3, 1, context)).defineAction("ISAM");
			registerItem("btnSpeichern", new B2CustButton(7, y, 1, 1, "Speichern", 3, 1, context)).defineAction("IWRT").setMnemonic(KeyEvent.VK_S);
		} else if (context.isModeUpdate()) {
			registerItem("btnLoeschen", new B2CustButton(5, y, 1, 1, "Löschen", 3, 1, context)).defineAction("IDEL");
			registerItem("btnSpeichern", new B2CustButton(7, y, 1, 1, "Speichern", 3, 1, context)).defineAction("IUPD").setMnemonic(KeyEvent.VK_S);
		} else {
			registerItem("btnEtiketten", new B2CustButton(3, y, 1, 1, "Etiketten", 3, 1, context)).defineAction("BARC");
			// Drucken appears only when the parameter `NeuDruck` is "true", ignoring case; a
			// missing parameter counts as "false".
			if (B2Parameter.getInstance().get("NeuDruck", "false").equalsIgnoreCase("true"))
				registerItem("btnDrucken", new B2CustButton(5, y, 1, 1, "Drucken", 3, 1, context)).defineAction("DRUCK");
			// Ändern appears only when `user.granted(2)` returns true.
			if (dc.user.granted(2))
				registerItem("btnAendern", new B2CustButton(7, y, 1, 1, "Ändern", 3, 1, context)).defineAction("IAEN").setMnemonic(KeyEvent.VK_N);
		}
		registerItem("btnSchliessen", new B2CustButton(9, y, 1, 1, "Schließen", 3, 1, context)).defineAction("UP");
	}

	/**
	 * A null `x` places the label in column 1.
	 */
	private void text(ContextInv context, int y, String text, Integer x) {
		registerItem(new B2CustPlainText(x == null ? 1 : x, y, 1, 1, text, 1, context));
	}

	/** Auswahlliste: Schluessel des Satzes -> "Schluessel - Bezeichnung". */
	static Map<String, String> liste(Map<String, ? extends B3DataGroupItem> saetze, String keyName) {
		// The `LinkedHashMap` keeps the cache's order; a repeated key overwrites the text but
		// keeps its first position.
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (B3DataGroupItem satz : saetze.values()) {
			// The key stays untrimmed because it is the value bound into the record field, and
			// only the display text is trimmed; for example key "A1  " with description "Halle"
			// maps to "A1 - Halle".
			String key = satz.deepSearchItemByName(keyName).toString();
			result.put(key, key.trim() + " - " + satz.deepSearchItemByName("bezeichnung").toString().trim());
		}
		return result;
	}
}
