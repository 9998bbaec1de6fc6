package de.ixnovo.jGoodies.table;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.RowSorter;

/**
 * Anzeigeeinstellungen der XML-Tabellen je Tabellen-ID (die vom Benutzer gewaehlte Sortierung).
 */
public class XmlTableSettings {

	/**
	 * The map is static, so a chosen sort outlives the table and applies again to a table with the
	 * same ID. A null table ID throws NullPointerException.
	 */
	private static final Map<String, List<? extends RowSorter.SortKey>> sortKeys = new ConcurrentHashMap<String, List<? extends RowSorter.SortKey>>();

	private XmlTableSettings() {
	}

	/** Vergisst die Einstellungen der Tabelle; sie wird wieder in der Reihenfolge des Modells gezeigt. */
	public static void clear(String tableId) {
		sortKeys.remove(tableId);
	}

	/**
	 * The list is stored as given, not copied.
	 */
	public static void setSortKeys(String tableId, List<? extends RowSorter.SortKey> keys) {
		// A null or empty list removes the entry, so getSortKeys then returns null.
		if (keys == null || keys.isEmpty())
			sortKeys.remove(tableId);
		else
			sortKeys.put(tableId, keys);
	}

	public static List<? extends RowSorter.SortKey> getSortKeys(String tableId) {
		return sortKeys.get(tableId);
	}
}
