/*
 * Adds row selection to the scroll panel. Each registered B2CustScrollZeilePanel gets a mouse
 * listener that updates a set of marked data items and the last pressed item, after which
 * showSelection highlights every row whose data item is marked. A plain press replaces the marking
 * with one row, and a control-press toggles a row. setSelectedItem does the same from code, and
 * the getters read the marked set in the order items were marked.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Rollbares Panel mit auswaehlbaren Zeilen (B2CustScrollZeilePanel): ein Klick waehlt eine Zeile,
 * Strg-Klick markiert weitere.
 */
public class B2CustScrollAndSlidePanel extends B2CustScrollPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Insertion-ordered, so getFirstSelectedItem returns the earliest item still marked; rows are
	 * matched through equals and hashCode of their data items.
	 */
	private final Set<Object> marked = new LinkedHashSet<Object>();
	/**
	 * The last pressed item; it stays set even when a control-press has just unmarked it.
	 */
	private Object selected;

	public B2CustScrollAndSlidePanel(int x, int y, int w, int h, int[] rows, int[] cols, int zeilen, int spalten, B2DialogContext context) {
		super(x, y, w, h, rows, cols, zeilen, spalten, context);
	}

	@Override
	public <T extends B2CustElement> T registerItem(String name, T item) {
		super.registerItem(name, item);
		if (item instanceof B2CustScrollZeilePanel) {
			final B2CustScrollZeilePanel zeile = (B2CustScrollZeilePanel) item;
			zeile.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					Object o = zeile.getDataItem();
					if (e.isControlDown()) {
						if (!marked.remove(o))
							marked.add(o);
					} else {
						marked.clear();
						marked.add(o);
					}
					selected = o;
					showSelection();
				}
			});
			// A row added after a selection is highlighted at once if its item is marked or is the
			// selected one; showSelection later checks only the marked set.
			zeile.setSelected(marked.contains(zeile.getDataItem()) || zeile.getDataItem() == selected);
		}
		return item;
	}

	/** Waehlt das Element (null: keine Auswahl) und gibt es zurueck. */
	public <T> T setSelectedItem(T o) {
		marked.clear();
		selected = o;
		if (o != null)
			marked.add(o);
		showSelection();
		return o;
	}

	public int countMarked() {
		return marked.size();
	}

	public List<Object> getAllSelectedItems() {
		return new ArrayList<Object>(marked);
	}

	/** Das erste markierte Element; nurMarkiert=false: sonst das zuletzt gewaehlte. */
	public Object getFirstSelectedItem(boolean nurMarkiert) {
		if (!marked.isEmpty())
			return marked.iterator().next();
		// Example: after a control-press unmarks the only marked row, marked is empty, and with
		// nurMarkiert false, that row's item is still returned.
		return nurMarkiert ? null : selected;
	}

	private void showSelection() {
		for (Component c : getItemContainer().getComponents())
			if (c instanceof B2CustScrollZeilePanel)
				((B2CustScrollZeilePanel) c).setSelected(marked.contains(((B2CustScrollZeilePanel) c).getDataItem()));
	}
}
