package de.ixnovo.halloServer.dump;

import java.util.ArrayList;
import java.util.List;

/**
 * Die Tabellen eines Dumps in der Reihenfolge, in der sie exportiert und importiert werden.
 */
public class SelectorList {

	private final List<Selector> selectors = new ArrayList<>();

	public void add(String catalog, String schema, String tableName, String where, ColumnFilterValues cfv, ColumnChangeValues ccv, int maxRows) {
		selectors.add(new Selector(catalog, schema, tableName, where, cfv, ccv, maxRows));
	}

	public void add(String catalog, String schema, String tableName, String where, ColumnFilterValues cfv, int maxRows) {
		// Shorthand for a table without column changes: the selector gets null change values.
		add(catalog, schema, tableName, where, cfv, null, maxRows);
	}

	public List<Selector> getAll() {
		// Returns the live list, so changes made through it alter which tables are dumped and in
		// what order.
		return selectors;
	}
}
