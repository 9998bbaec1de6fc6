package de.ixnovo.halloServer.dump;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Änderungen je Tabelle beim Import: in der Spalte wird der alte Wert durch den neuen ersetzt
 * (z.B. Einspielen in einen anderen Mandanten).
 */
public class ColumnChangeValues {

	private final Map<String, List<String[]>> changes = new LinkedHashMap<>();

	public void add(String tableName, String columnName, Object oldValue, Object newValue) {
		// Table names are lowercased, so lookup ignores case. Values are kept as strings because
		// import compares them by toString(). Changes stay in the order they were added.
		changes.computeIfAbsent(tableName.toLowerCase(), k -> new ArrayList<>()).add(new String[] { columnName, oldValue == null ? null : oldValue.toString(), newValue == null ? null : newValue.toString() });
	}

	/**
	 * Spalte, alter und neuer Wert der Änderungen für die Tabelle.
	 */
	List<String[]> get(String tableName) {
		List<String[]> result = changes.get(tableName.toLowerCase());
		// Unknown tables get a fresh empty list; adding to it registers nothing.
		return result == null ? new ArrayList<>() : result;
	}
}
