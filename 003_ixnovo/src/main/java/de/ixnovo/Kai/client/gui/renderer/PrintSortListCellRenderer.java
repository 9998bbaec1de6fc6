/*
 * Renders string map entries by their value, with the key hidden. A null key or value is turned
 * into "" so neither getter returns null.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

import java.util.Map;

public class PrintSortListCellRenderer extends BAbstractListCellRenderer<Map.Entry<String, String>> {

	@Override
	public String getKey(Map.Entry<String, String> key) {
		return key.getKey() == null ? "" : key.getKey();
	}

	@Override
	public String getValue(Map.Entry<String, String> value) {
		return value.getValue() == null ? "" : value.getValue();
	}

	@Override
	public boolean isKeyVisible() {
		return false;
	}
}
