package de.ixnovo.Kai.client.tabellen;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Zustand der Tabellenverwaltung (tabellen.xml): der Baum der Tabelleneintraege, flach in der
 * Tabelle mit den Zeilen der aufgeklappten Knoten, und die Eingabe eines Eintrags.
 */
public class ContextTabellen extends B2XmlContext {

	/**
	 * Built in CtrlTabellen from the user's Mandant/Buchungskreis only; its children are the
	 * first-level keys.
	 */
	public TabellenViewDaten root;
	public XmlTableModel<TabellenViewDaten> model;
	/**
	 * Null makes a new entry a child of root in CtrlTabellen.speichern.
	 */
	public TabellenViewDaten selectedValue;

	public B2DataElementStringItem filterText = new B2DataElementStringItem(50);
	public B2DataElementBooleanItem extended = new B2DataElementBooleanItem(false);
	public List<CacheFilterModes> cacheFilterModesList = new ArrayList<CacheFilterModes>();

	// Eingabe: neuer Schluessel unter dem gewaehlten Knoten bzw. Inhalt des gewaehlten Eintrags
	public boolean isEingabeVisible;
	/**
	 * True: key is a new child key. False: only daten changes and key is shown.
	 */
	public boolean isNeu;
	/**
	 * Start empty, as neu() resets them too.
	 */
	public String key = "";
	public String daten = "";

	public boolean isBtnNeuVisible;
	public boolean isBtnAendernVisible;
	public boolean isBtnLoeschenVisible;

	public ContextTabellen() {
		super(DialogController.getInstance(), "tabellen.xml");
	}
}
