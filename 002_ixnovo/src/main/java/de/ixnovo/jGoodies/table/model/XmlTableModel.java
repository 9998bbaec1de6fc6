package de.ixnovo.jGoodies.table.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;

import javax.swing.table.AbstractTableModel;

/**
 * Tabellenmodell ueber Zeilenobjekten. Mit einem Comparator bleiben die Zeilen sortiert. Die
 * Spalten legt die Tabelle des XML-Dialogs fest (Spaltentitel und Wert je Zeile und Spalte).
 */
public class XmlTableModel<T> extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * With a comparator the list stays sorted only while rows enter through addRowValue,
	 * insertRowValue(T) or updateRowValue. insertRowValue(int, T) puts a row anywhere.
	 */
	private final List<T> rows;
	private final Comparator<? super T> comparator;
	private String[] columnNames = new String[0];
	/**
	 * While this is null, every column shows the row object itself.
	 */
	private BiFunction<Object, Integer, Object> columnValues;

	public XmlTableModel(Collection<T> rowValues) {
		this(rowValues, null);
	}

	public XmlTableModel(Collection<T> rowValues, Comparator<? super T> comparator) {
		// The collection is copied, so later changes to it do not reach the model.
		this.rows = rowValues == null ? new ArrayList<T>() : new ArrayList<T>(rowValues);
		this.comparator = comparator;
		if (comparator != null)
			Collections.sort(rows, comparator);
	}

	/** Spalten der Anzeige: Titel und Wert (Zeilenobjekt, Spaltenindex). */
	public void setColumns(String[] columnNames, BiFunction<Object, Integer, Object> columnValues) {
		this.columnNames = columnNames;
		this.columnValues = columnValues;
		// A structure change makes the table rebuild its columns from the new names.
		fireTableStructureChanged();
	}

	/** Fuegt die Zeile ein (sortiert, sonst am Ende). */
	public void addRowValue(T value) {
		int index = rows.size();
		if (comparator != null) {
			index = 0;
			// The scan passes equal rows, so equal rows keep their insertion order. For rows 1, 3,
			// 3, 5, a new 3 goes to index 3. Each insert costs a linear scan.
			while (index < rows.size() && comparator.compare(rows.get(index), value) <= 0)
				index++;
		}
		rows.add(index, value);
		fireTableRowsInserted(index, index);
	}

	/** Fuegt die Zeile am Anfang ein (mit Comparator sortiert). */
	public void insertRowValue(T value) {
		if (comparator != null) {
			addRowValue(value);
			return;
		}
		rows.add(0, value);
		fireTableRowsInserted(0, 0);
	}

	/** Fuegt die Zeile an der Position ein. */
	public void insertRowValue(int index, T value) {
		rows.add(index, value);
		fireTableRowsInserted(index, index);
	}

	/** Ersetzt eine Zeile durch eine neue. */
	public void updateRowValue(Object oldValue, T newValue) {
		// If the old value is not found, the new value is added as a new row.
		int index = getRowIndexFrom(oldValue);
		if (index < 0) {
			addRowValue(newValue);
			return;
		}
		if (comparator != null) {
			// The row is removed and reinserted so the new value lands in its sorted place.
			// Listeners get a delete followed by an insert.
			rows.remove(index);
			fireTableRowsDeleted(index, index);
			addRowValue(newValue);
		} else {
			rows.set(index, newValue);
			fireTableRowsUpdated(index, index);
		}
	}

	public void removeRowValue(Object value) {
		int index = getRowIndexFrom(value);
		if (index >= 0)
			removeRow(index);
	}

	public void removeRow(int index) {
		rows.remove(index);
		fireTableRowsDeleted(index, index);
	}

	/** Index der Zeile (zuerst dasselbe Objekt, dann ein gleiches) oder -1. */
	public int getRowIndexFrom(Object value) {
		// Identity is checked first, so the exact object is found even when several rows are
		// equal.
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i) == value)
				return i;
		// indexOf matches by equals, and null never matches.
		return value == null ? -1 : rows.indexOf(value);
	}

	public T getRowValue(int index) {
		return rows.get(index);
	}

	/** Die Zeilen (eine Kopie in der Reihenfolge des Modells). */
	public List<T> rowValues() {
		return new ArrayList<T>(rows);
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Called for each cell, with the row object and the column index.
		return columnValues == null ? rows.get(rowIndex) : columnValues.apply(rows.get(rowIndex), columnIndex);
	}
}
