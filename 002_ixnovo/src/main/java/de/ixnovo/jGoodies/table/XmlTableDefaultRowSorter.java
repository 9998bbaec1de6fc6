/*
 * Sorts the rows of a table over an XmlTableModel with one comparator for every column. Values of
 * the same non-String Comparable class compare naturally, and all others compare by their text
 * under a German collator, with null counting as empty text.
 */
package de.ixnovo.jGoodies.table;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.table.TableRowSorter;

import de.ixnovo.jGoodies.table.model.XmlTableModel;

/**
 * Sortierung einer XML-Tabelle nach dem angezeigten Text der Spalten.
 */
public class XmlTableDefaultRowSorter<M extends XmlTableModel<?>> extends TableRowSorter<M> {

	private static final Comparator<Object> TEXT = new Comparator<Object>() {
		private final Collator collator = Collator.getInstance(Locale.GERMANY);

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public int compare(Object a, Object b) {
			// Two Integers 9 and 10 thus sort as 9 before 10, whereas compared as text "10" would
			// come first.
			if (a instanceof Comparable && b != null && a.getClass() == b.getClass() && !(a instanceof String))
				return ((Comparable) a).compareTo(b);
			return collator.compare(a == null ? "" : a.toString(), b == null ? "" : b.toString());
		}
	};

	public XmlTableDefaultRowSorter(M model) {
		super(model);
	}

	@Override
	public Comparator<?> getComparator(int column) {
		return TEXT;
	}

	@Override
	protected boolean useToString(int column) {
		return false;
	}
}
