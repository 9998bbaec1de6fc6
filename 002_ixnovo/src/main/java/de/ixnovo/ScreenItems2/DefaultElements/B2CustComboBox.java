/*
 * Offers a drop-down choice for a data element. fuellen rebuilds the entries from a Map, a
 * Collection or an array, wrapping each in an Entry whose trimmed key is what the data element
 * stores and whose text is what the user sees. It then preselects the entry whose key matches the
 * element's current text. A choice made by hand stores the key and fires the first action, and the
 * filling flag keeps the listener silent while fuellen itself changes the list.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Map;

import javax.swing.JComboBox;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Auswahlliste fuer ein Datenelement. fuellen() setzt die Werte: eine Liste (Wert = Anzeige) oder
 * eine Map (Schluessel = Wert, Eintrag = Anzeige); das Datenelement erhaelt den Schluessel.
 */
public class B2CustComboBox extends B2CustElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Pairs the stored key with the shown text; toString returns the text, which JComboBox uses to
	 * render each entry.
	 */
	private static class Entry {
		final String key;
		final String text;

		Entry(String key, String text) {
			this.key = key;
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private final JComboBox<Entry> comboBox = new JComboBox<Entry>();
	private final B2DataElementItem item;
	/**
	 * True only while fuellen runs, so the selection events raised by removeAllItems, addItem and
	 * setSelectedIndex neither overwrite the data element nor fire the action.
	 */
	private boolean filling = false;

	public B2CustComboBox(int x, int y, int w, int h, B2DataElementItem item, int style, B2DialogContext context) {
		super(x, y, w, h, context);
		this.item = item;
		nameComponent(comboBox);
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (filling)
					return;
				Entry entry = (Entry) comboBox.getSelectedItem();
				// With no selection, an empty string is stored.
				B2CustItemValue.set(B2CustComboBox.this.item, entry == null ? "" : entry.key);
				fire(0, B2CustComboBox.this.item, null);
			}
		});
		add(comboBox, BorderLayout.CENTER);
	}

	public B2CustComboBox fuellen(Object values) {
		return fuellen(values, false);
	}

	/** Fuellt die Liste; mitLeer: ein leerer Eintrag steht vorn. */
	public B2CustComboBox fuellen(Object values, boolean mitLeer) {
		filling = true;
		try {
			comboBox.removeAllItems();
			if (mitLeer)
				comboBox.addItem(new Entry("", ""));
			// A value of any other type, null included, adds no entries, which leaves only the
			// optional empty one.
			if (values instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) values).entrySet())
					comboBox.addItem(new Entry(B2CustItemValue.text(e.getKey()).trim(), B2CustItemValue.text(e.getValue())));
			} else if (values instanceof Collection) {
				for (Object o : (Collection<?>) values)
					comboBox.addItem(new Entry(B2CustItemValue.text(o).trim(), B2CustItemValue.text(o)));
			} else if (values instanceof Object[]) {
				for (Object o : (Object[]) values)
					comboBox.addItem(new Entry(B2CustItemValue.text(o).trim(), B2CustItemValue.text(o)));
			}
			// Example: a current text of " 7 " trims to "7" and selects the entry with key "7". If
			// no key matches, nothing is selected, and the data element keeps its value because
			// the listener is muted.
			String current = B2CustItemValue.text(item).trim();
			for (int i = 0; i < comboBox.getItemCount(); i++) {
				if (comboBox.getItemAt(i).key.equals(current)) {
					comboBox.setSelectedIndex(i);
					return this;
				}
			}
			comboBox.setSelectedIndex(-1);
		} finally {
			filling = false;
		}
		return this;
	}

	@Override
	protected B2DataItem getDataItem() {
		return item;
	}

	@Override
	public B2CustComboBox defineAction(String action) {
		super.defineAction(action);
		return this;
	}

	@Override
	public B2CustComboBox sperren(boolean sperren) {
		super.sperren(sperren);
		return this;
	}

	@Override
	public B2CustComboBox glueTo(int gap) {
		super.glueTo(gap);
		return this;
	}
}
