/*
 * Serves as the base for elements that hold other elements on a B2CustGridLayout grid.
 * registerItem adds each item to getItemContainer, which subclasses may override to place items in
 * an inner panel; getGrid gives those subclasses access to the layout.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.Container;

import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Panel mit Raster (Zeilen- und Spaltengroessen), in das Elemente eingetragen werden.
 */
public abstract class B2CustContainer extends B2CustElement {

	private static final long serialVersionUID = 1L;

	private final B2CustGridLayout grid;

	protected B2CustContainer(int x, int y, int w, int h, int[] rows, int[] cols, B2DialogContext context) {
		super(x, y, w, h, context);
		grid = new B2CustGridLayout(rows, cols);
		// This runs in the constructor, so an override of getItemContainer must work before the
		// subclass's own fields are set, as B2CustScrollPanel does by creating its panel on first
		// call.
		getItemContainer().setLayout(grid);
	}

	/** Das Panel, das die eingetragenen Elemente aufnimmt. */
	protected Container getItemContainer() {
		return this;
	}

	B2CustGridLayout getGrid() {
		return grid;
	}

	public <T extends B2CustElement> T registerItem(String name, T item) {
		if (name != null)
			item.setName(name);
		// A container that is already disabled disables each newly registered item, so the item
		// matches its surroundings.
		if (!isEnabled())
			item.setEnabled(false);
		getItemContainer().add(item);
		return item;
	}

	public <T extends B2CustElement> T registerItem(T item) {
		return registerItem(null, item);
	}
}
