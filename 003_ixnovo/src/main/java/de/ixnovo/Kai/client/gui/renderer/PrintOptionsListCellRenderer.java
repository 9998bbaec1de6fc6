/*
 * Renders PrintOptions in lists by their name only; the key is null and hidden.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.Kai.pojo.PrintOptions;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

public class PrintOptionsListCellRenderer extends BAbstractListCellRenderer<PrintOptions> {

	@Override
	public String getKey(PrintOptions value) {
		return null;
	}

	@Override
	public String getValue(PrintOptions value) {
		return value.getName();
	}

	@Override
	public boolean isKeyVisible() {
		return false;
	}
}
