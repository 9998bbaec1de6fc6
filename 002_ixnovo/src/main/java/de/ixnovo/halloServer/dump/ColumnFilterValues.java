package de.ixnovo.halloServer.dump;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Filter je Tabelle: nur Zeilen, deren Spalte den Wert hat (z.B. mandant = '001').
 */
public class ColumnFilterValues {

	private final Map<String, List<String[]>> filters = new LinkedHashMap<>();

	public void add(String tableName, String columnName, Object value) {
		// Table names are lowercased, so lookup ignores case. A null value is stored as null.
		filters.computeIfAbsent(tableName.toLowerCase(), k -> new ArrayList<>()).add(new String[] { columnName, value == null ? null : value.toString() });
	}

	/**
	 * Spalte und Wert der Filter für die Tabelle.
	 */
	List<String[]> get(String tableName) {
		List<String[]> result = filters.get(tableName.toLowerCase());
		// Unknown tables get a fresh empty list; adding to it registers nothing.
		return result == null ? new ArrayList<>() : result;
	}
}
