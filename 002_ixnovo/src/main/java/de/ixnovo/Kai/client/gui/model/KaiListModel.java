package de.ixnovo.Kai.client.gui.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * Listenmodell ueber einer Sammlung; die Reihenfolge ist die der Sammlung (z.B. sortiert bei einem
 * TreeSet).
 */
public class KaiListModel<T> extends AbstractListModel<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * The collection is held by reference, so the next call sees any later change to it.
	 */
	private final Collection<T> values;

	public KaiListModel(Collection<T> values) {
		this.values = values;
	}

	@Override
	public int getSize() {
		return values.size();
	}

	@Override
	public T getElementAt(int index) {
		// A collection that is not a List is copied on every call, so each access takes time
		// linear in its size.
		List<T> l = values instanceof List ? (List<T>) values : new ArrayList<T>(values);
		return l.get(index);
	}
}
