/*
 * Builds the Inventargüter tab of the selection on a 15-column, 21-row grid. Each field is bound
 * to a value held in the ContextSelect, and each button to an action code. The dependent combo
 * boxes (Untertyp, Etage, Raum, Bereich) take their entries from the caches here in the
 * constructor, keyed by the value their parent field holds at that moment. Optional rows (Suchart,
 * Datum bis, Bewegungen, Löschen of a criterion, Barcodes, Abgänge) appear only when the context
 * state or the user's grants allow them.
 */
package de.ixnovo.Kai.client.select;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.cache.BereichCache;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.OrgeinheitCache;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustButton;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustCheckBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustComboBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustElement;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustHorizontalLine;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustInputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustLabelText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustOutputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustTabbedElement;

/**
 * Reiter "Inventargueter": Suche (feste Suchfelder, freie Suchfelder, Bewegungsdaten,
 * gespeicherte Suchkriterien), Inventargut per Nummer neu / anzeigen / aendern, Stapel, Barcodes
 * fuer einen Nummernkreis und das Loeschen abgegangener Inventare.
 * @category GUI
 */
class PanelSelectInventar extends B2CustTabbedElement {

	/**
	 * Column 1 (width 16) holds the row labels. The inputs sit in the odd columns 3 to 13, each 14
	 * wide, with 1-wide gaps between them.
	 */
	static int[] myColumns = new int[] { 2, 16, 1, 14, 1, 14, 1, 14, 1, 14, 1, 14, 1, 14, 1 };
	/**
	 * Row 0 is a top margin and rows 1 to 9 hold the fixed search fields. Rows 10 and 11 carry the
	 * two embedded sub-dialogs, and rows 12 and 13 Suchkriterien and Stapel. Row 14 is a 3-high
	 * gap above the divider in row 15, and rows 16 to 18 hold the Inventargut, Barcode and Abgänge
	 * rows.
	 */
	static int[] myRows = new int[] { 4, 8, 8, 8, 8, 8, 8, 8, 8, 8, 1, 1, 8, 8, 3, 1, 8, 8, 8, 8, 2 };

	public PanelSelectInventar(ContextSelect context) {
		super(myRows, myColumns, context);
		// The controller is cast to DialogController for its cacheManager and user, which supply
		// the combo lists and the grant checks below.
		DialogController dc = (DialogController) context.controller;

		// Suchart (Inventare, Anlagen, Muster)
		registerItem(new B2CustLabelText(1, 1, 3, 1, "Suche", 1, context));
		// The Suchart combo is added only when context.isSuchModusVisible is set. A change fires
		// SMUD.
		if (context.isSuchModusVisible)
			registerItem("cbxSuchArt", new B2CustComboBox(11, 1, 3, 1, context.suchArt, 1, context)).fuellen(context.suchArten).defineAction("SMUD");

		// feste Suchfelder
		registerItem(new B2CustPlainText(1, 2, 1, 1, "Nummer", 1, context));
		// Both key fields use ISUC, the same action as the Suchen button.
		registerItem("edtInvnummer", new B2CustInputField(3, 2, 3, 1, context.invnummer, 1, 1, context)).defineAction("ISUC");
		registerItem(new B2CustPlainText(7, 2, 1, 1, "Fremdschlüssel", 1, context));
		registerItem("edtFremdschluessel", new B2CustInputField(9, 2, 3, 1, context.fremdschluessel, 1, 1, context)).defineAction("ISUC");

		registerItem(new B2CustPlainText(1, 3, 1, 1, "Text", 1, context));
		registerItem("edtInvbez", new B2CustInputField(3, 3, 5, 1, context.invbez, 1, 1, context)).defineAction("ISUC");
		registerItem("chkSucheBez", new B2CustCheckBox(9, 3, 1, 1, context.chkSucheBez, "Bezeichnung", 1, context));
		registerItem("chkSucheBesch", new B2CustCheckBox(11, 3, 1, 1, context.chkSucheBesch, "Beschreibung", 1, context));

		registerItem(new B2CustPlainText(1, 4, 1, 1, "Typ", 1, context));
		// The Haupttyp list holds every Haupttyp of the user's ManHH. Both type combos fire TYPU.
		registerItem("cbxHaupttyp", new B2CustComboBox(3, 4, 5, 1, context.suchType.hauptTypeKey.haupttyp, 1, context))
				.fuellen(haupttypen(dc), true).defineAction("TYPU");
		// The Untertyp list is read once, here, for the Haupttyp the context holds now. A blank
		// Haupttyp gives an empty list.
		registerItem("cbxUntertyp", new B2CustComboBox(9, 4, 5, 1, context.suchType.untertyp, 1, context))
				.fuellen(untertypen(dc, context.suchType.hauptTypeKey.haupttyp.toString()), true).defineAction("TYPU");

		registerItem(new B2CustPlainText(1, 5, 1, 1, "Standort", 1, context));
		// The building and floor values are read first, because the Etage and Raum lists below are
		// chosen by them.
		String geb = context.suchRaum.etageKey.gebaeudeKey.gebaeude.toString();
		String eta = context.suchRaum.etageKey.etage.toString();
		registerItem("cbxGebaeude", new B2CustComboBox(3, 5, 3, 1, context.suchRaum.etageKey.gebaeudeKey.gebaeude, 1, context))
				.fuellen(liste(dc.cacheManager.get(GebaeudeCache.class).getAll(dc.user.getManHH()), "gebaeude"), true).defineAction("CHGT");
		// Etage entries exist only when a Gebaeude is set; otherwise the combo gets an empty map.
		// For example, a gebaeude of only spaces trims to empty, so no EtageCache lookup happens.
		registerItem("cbxEtage", new B2CustComboBox(7, 5, 3, 1, context.suchRaum.etageKey.etage, 1, context))
				.fuellen(geb.trim().isEmpty() ? new LinkedHashMap<String, String>()
						: liste(dc.cacheManager.get(EtageCache.class).getAll(KeyConverter.getGebaudeKey(dc.user.getManHH(), geb)), "etage"), true)
				.defineAction("CHGT");
		// Raum entries need a non-blank Etage. They are looked up with the key built from ManHH,
		// Gebaeude and Etage together.
		registerItem("cbxRaum", new B2CustComboBox(11, 5, 3, 1, context.suchRaum.raum, 1, context))
				.fuellen(eta.trim().isEmpty() ? new LinkedHashMap<String, String>()
						: liste(dc.cacheManager.get(RaumCache.class).getAll(KeyConverter.getEtageKey(dc.user.getManHH(), geb, eta)), "raum"), true)
				.defineAction("CHGT");

		registerItem(new B2CustPlainText(1, 6, 1, 1, "Org.-Einheit", 1, context));
		// Bereich follows the same rule as Etage: without an Org.-Einheit the Bereich combo is
		// left empty.
		String org = context.suchBereich.orgEinheitKey.orgeinheit.toString();
		registerItem("cbxOrgeinheit", new B2CustComboBox(3, 6, 5, 1, context.suchBereich.orgEinheitKey.orgeinheit, 1, context))
				.fuellen(liste(dc.cacheManager.get(OrgeinheitCache.class).getAll(dc.user.getManHH()), "orgeinheit"), true).defineAction("CHGT");
		registerItem("cbxBereich", new B2CustComboBox(9, 6, 5, 1, context.suchBereich.bereich, 1, context))
				.fuellen(org.trim().isEmpty() ? new LinkedHashMap<String, String>()
						: liste(dc.cacheManager.get(BereichCache.class).getAll(KeyConverter.getOrgeinheitKey(dc.user.getManHH(), org)), "bereich"), true)
				.defineAction("CHGT");

		registerItem(new B2CustPlainText(1, 7, 1, 1, "Muster", 1, context));
		registerItem("edtInvmuster", new B2CustInputField(3, 7, 3, 1, context.invmuster, 1, 1, context));

		registerItem(new B2CustPlainText(1, 8, 1, 1, "Zeitraum", 1, context));
		// Both listArt and kennzDatumVon fire SELTIM. Their choices come from Const.selArt and
		// Const.selVon.
		registerItem("cbxListArt", new B2CustComboBox(3, 8, 3, 1, context.listArt, 1, context)).fuellen(Const.selArt).defineAction("SELTIM");
		registerItem("cbxKennzDatumVon", new B2CustComboBox(7, 8, 1, 1, context.kennzDatumVon, 1, context)).fuellen(Const.selVon, true).defineAction("SELTIM");
		registerItem("edtDatumVon", new B2CustInputField(9, 8, 1, 1, context.invDatumVon, 1, 1, context));
		// The Bis field is built only while kennzDatumVon, trimmed, is exactly "von". Any other
		// choice leaves a single date field.
		if (context.kennzDatumVon.toString().trim().equals("von")) {
			registerItem(new B2CustPlainText(11, 8, 1, 1, "bis", 2, context));
			registerItem("edtDatumBis", new B2CustInputField(13, 8, 1, 1, context.invDatumBis, 1, 1, context));
		}
		registerItem(new B2CustPlainText(1, 9, 1, 1, "Status", 1, context));
		// Status fires its own action, SELTIMA, not SELTIM.
		registerItem("cbxStatus", new B2CustComboBox(3, 9, 3, 1, context.status, 1, context)).fuellen(Const.selStatus).defineAction("SELTIMA");

		// freie Suchfelder und Bewegungsdaten (Teil-Dialoge)
		registerItem("pnlFreieSuchfelder", new Teildialog(1, 10, 13, context, context.contextSelectFreieSuchfelder.getViewComponent()));
		// The free search fields fill row 10. All Bewegungen sub-dialogs share row 11 inside one
		// panel, and each getViewComponent call refreshes its view before returning it.
		int y = 11;
		JPanel bewegungen = new JPanel();
		// A vertical BoxLayout stacks one view per ContextSelectBewegungen, in list order.
		bewegungen.setLayout(new BoxLayout(bewegungen, BoxLayout.Y_AXIS));
		for (ContextSelectBewegungen csb : context.contextSelectBewegungenList)
			bewegungen.add(csb.getViewComponent());
		// With no Bewegungen contexts the panel stays empty, and row 11 gets no element at all.
		if (bewegungen.getComponentCount() > 0)
			registerItem(new Teildialog(1, y, 13, context, bewegungen));

		// gespeicherte Suchkriterien, Suche starten
		registerItem(new B2CustPlainText(1, 12, 1, 1, "Suchkriterien", 1, context));
		// Stored criteria are offered by name. Each entry uses the name as both key and display
		// text, in the iteration order of context.kriterien's key set.
		Map<String, String> kriterien = new LinkedHashMap<String, String>();
		for (String name : context.kriterien.keySet())
			kriterien.put(name, name);
		registerItem("cbxKriterium", new B2CustComboBox(3, 12, 3, 1, context.selectedKriteriumItem, 1, context)).fuellen(kriterien, true).defineAction("KSLC");
		registerItem("btnKriteriumSpeichern", new B2CustButton(7, 12, 1, 1, "Speichern", 3, 1, context)).defineAction("KBEA");
		// Löschen appears only once a criterion is selected.
		if (!context.selectedKriteriumItem.isContentEmpty())
			registerItem("btnKriteriumLoeschen", new B2CustButton(9, 12, 1, 1, "Löschen", 3, 1, context)).defineAction("KLOE");
		registerItem("btnZuruecksetzen", new B2CustButton(11, 12, 1, 1, "Zurücksetzen", 3, 1, context)).defineAction("ICLR");
		// Suchen carries the mnemonic S.
		registerItem("btnSuchen", new B2CustButton(13, 12, 1, 1, "Suchen", 3, 1, context)).defineAction("ISUC").setMnemonic(KeyEvent.VK_S);

		// Stapel
		registerItem(new B2CustPlainText(1, 13, 1, 1, "Stapel", 1, context));
		registerItem("btnStapelAnzeigen", new B2CustButton(11, 13, 1, 1, "Anzeigen", 3, 1, context)).defineAction("SANZ");
		registerItem("btnStapelLoeschen", new B2CustButton(13, 13, 1, 1, "Leeren", 3, 1, context)).defineAction("SDEL");

		// Divider between the search area and the single-record and maintenance rows below.
		registerItem(new B2CustHorizontalLine(1, 15, 13, context));

		// ein Inventargut per Nummer
		registerItem(new B2CustLabelText(1, 16, 1, 1, "Inventargut", 1, context));
		// The number field and the Anzeigen button share IANZ. Neu carries the mnemonic N.
		registerItem("edtInvKey", new B2CustInputField(3, 16, 3, 1, context.invKey.nummer, 1, 1, context)).defineAction("IANZ");
		registerItem("btnNeu", new B2CustButton(9, 16, 1, 1, "Neu", 3, 1, context)).defineAction("INEU").setMnemonic(KeyEvent.VK_N);
		registerItem("btnAnzeigen", new B2CustButton(11, 16, 1, 1, "Anzeigen", 3, 1, context)).defineAction("IANZ");
		registerItem("btnAendern", new B2CustButton(13, 16, 1, 1, "Ändern", 3, 1, context)).defineAction("IAEN");

		// Barcodes fuer einen Nummernkreis
		if (context.barCodeNum != null) {
			// The Barcode row exists only when the context has a barCodeNum item. barCodePz is
			// shown read-only, and the Etiketten button fires PRNBAR.
			registerItem(new B2CustLabelText(1, 17, 1, 1, "Barcodes ab", 1, context));
			registerItem("edtBarCodeNum", new B2CustInputField(3, 17, 3, 1, context.barCodeNum, 1, 1, context)).defineAction("BAR");
			registerItem("edtBarCodePz", new B2CustOutputField(7, 17, 1, 1, context.barCodePz, 1, 1, context));
			registerItem(new B2CustPlainText(9, 17, 1, 1, "Anzahl", 3, context));
			registerItem("edtBarCodeCount", new B2CustInputField(11, 17, 1, 1, context.barCodeCount, 3, 1, context));
			registerItem("btnBarcodes", new B2CustButton(13, 17, 1, 1, "Etiketten", 3, 1, context)).defineAction("PRNBAR");
		}

		// abgegangene Inventare eines Typs bis zu einem Datum loeschen
		if (dc.user.granted(4)) {
			// Deleting Abgänge needs grant 4. Its type combos reuse the cached type lists but are
			// bound to context.delType, and the Haupttyp combo fires CHGT rather than TYPU.
			registerItem(new B2CustLabelText(1, 18, 1, 1, "Abgänge löschen", 1, context));
			registerItem("cbxDelHaupttyp", new B2CustComboBox(3, 18, 3, 1, context.delType.hauptTypeKey.haupttyp, 1, context))
					.fuellen(haupttypen(dc), true).defineAction("CHGT");
			registerItem("cbxDelUntertyp", new B2CustComboBox(7, 18, 3, 1, context.delType.untertyp, 1, context))
					.fuellen(untertypen(dc, context.delType.hauptTypeKey.haupttyp.toString()), true);
			registerItem(new B2CustPlainText(9, 18, 1, 1, "bis", 3, context));
			registerItem("edtLoeschDatum", new B2CustInputField(11, 18, 1, 1, context.loeschDatum, 1, 1, context));
			registerItem("btnLoeschen", new B2CustButton(13, 18, 1, 1, "Löschen", 3, 1, context)).defineAction("IDEL");
		}
	}

	/**
	 * Every Haupttyp of the user's ManHH, as combo entries built by liste.
	 */
	private static Map<String, String> haupttypen(DialogController dc) {
		return liste(dc.cacheManager.get(HTypenCache.class).getAll(dc.user.getManHH()), "haupttyp");
	}

	private static Map<String, String> untertypen(DialogController dc, String haupttyp) {
		// A blank or all-space Haupttyp yields an empty list instead of a cache lookup keyed on
		// it.
		if (haupttyp.trim().isEmpty())
			return new LinkedHashMap<String, String>();
		return liste(dc.cacheManager.get(UTypenCache.class).getAll(KeyConverter.getHTypeKey(dc.user.getManHH(), haupttyp)), "untertyp");
	}

	/** Auswahlliste: Schluessel des Satzes -> "Schluessel - Bezeichnung". */
	private static Map<String, String> liste(Map<String, ? extends B3DataGroupItem> saetze, String keyName) {
		// The LinkedHashMap keeps the order in which the cache map's values are iterated, so the
		// combo shows them in that order.
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (B3DataGroupItem satz : saetze.values()) {
			// The key stays untrimmed as the map key, and only the shown text is trimmed. For
			// example, key "A1  " with bezeichnung "Lager " gives "A1  " -> "A1 - Lager". A
			// duplicate key replaces the text but keeps its first position.
			String key = satz.deepSearchItemByName(keyName).toString();
			String bez = satz.deepSearchItemByName("bezeichnung").toString().trim();
			result.put(key, key.trim() + " - " + bez);
		}
		return result;
	}

	/** Ein Teil-Dialog (XML) der Auswahl im Raster des Reiters. */
	private static class Teildialog extends B2CustElement {
		private static final long serialVersionUID = 1L;

		Teildialog(int x, int y, int w, ContextSelect context, JComponent view) {
			// The element spans w columns and a single grid row, and the embedded view fills it
			// through BorderLayout.CENTER.
			super(x, y, w, 1, context);
			add(view, BorderLayout.CENTER);
		}
	}
}
