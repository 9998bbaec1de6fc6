/*
 * Immutable description of one table of a dump: its catalog and schema, an extra SQL condition,
 * column filters and value changes, and a row limit; DBDump reads it through the getters during
 * export and import.
 */
package de.ixnovo.halloServer.dump;

/**
 * Eine Tabelle eines Dumps mit Auswahlbedingung (where), Spaltenfiltern, Spaltenänderungen und
 * höchstens maxRows Zeilen (-1: alle).
 */
public class Selector {

	private final String catalog;
	private final String schema;
	private final String tableName;
	/**
	 * Inserted into the export select in parentheses, unchanged; null or blank adds no condition.
	 */
	private final String where;
	private final ColumnFilterValues columnFilterValues;
	private final ColumnChangeValues columnChangeValues;
	/**
	 * A negative value means no limit; 0 exports no rows at all.
	 */
	private final int maxRows;

	public Selector(String catalog, String schema, String tableName, String where, ColumnFilterValues columnFilterValues,
			ColumnChangeValues columnChangeValues, int maxRows) {
		this.catalog = catalog;
		this.schema = schema;
		this.tableName = tableName;
		this.where = where;
		this.columnFilterValues = columnFilterValues;
		this.columnChangeValues = columnChangeValues;
		this.maxRows = maxRows;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getTableName() {
		return tableName;
	}

	public String getWhere() {
		return where;
	}

	public ColumnFilterValues getColumnFilterValues() {
		return columnFilterValues;
	}

	public ColumnChangeValues getColumnChangeValues() {
		return columnChangeValues;
	}

	public int getMaxRows() {
		return maxRows;
	}
}
