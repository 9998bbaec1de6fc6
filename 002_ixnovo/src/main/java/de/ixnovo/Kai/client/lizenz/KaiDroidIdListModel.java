/*
 * Keeps the list it passes to KaiListModel in its own field, so every change goes to the same list
 * the superclass reads, and fires the matching interval event after each change.
 */
package de.ixnovo.Kai.client.lizenz;

import de.ixnovo.Kai.client.gui.model.KaiListModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Liste der registrierten KaiDroid-Geraete-IDs einer Lizenzkomponente.
 */
public class KaiDroidIdListModel extends KaiListModel<String> {

	private static final long serialVersionUID = 1L;

	private final List<String> elements;

	public KaiDroidIdListModel() {
		this(new ArrayList<String>());
	}

	/**
	 * The one list instance is shared by this class and its superclass.
	 */
	private KaiDroidIdListModel(List<String> elements) {
		super(elements);
		this.elements = elements;
	}

	public List<String> getElements() {
		return elements;
	}

	public void addElement(String id) {
		elements.add(id);
		// The new id sits at index size-1, so adding a third id reports the interval 2..2.
		fireIntervalAdded(this, elements.size() - 1, elements.size() - 1);
	}

	public void addAll(Collection<String> ids) {
		// Without this return an empty collection would report the interval from size to size-1,
		// whose end lies before its start.
		if (ids.isEmpty())
			return;
		int first = elements.size();
		elements.addAll(ids);
		fireIntervalAdded(this, first, elements.size() - 1);
	}

	public boolean removeElement(String id) {
		// Only the first occurrence is removed; further duplicates stay in the list.
		int idx = elements.indexOf(id);
		if (idx < 0)
			return false;
		elements.remove(idx);
		fireIntervalRemoved(this, idx, idx);
		return true;
	}

	public int indexOf(String id) {
		return elements.indexOf(id);
	}
}
