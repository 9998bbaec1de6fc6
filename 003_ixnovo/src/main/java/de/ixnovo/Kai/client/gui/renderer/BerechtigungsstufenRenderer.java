/*
 * Renders permission-level entries in lists, with the integer key shown visibly next to the text
 * value.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

import java.util.Map;

public class BerechtigungsstufenRenderer extends BAbstractListCellRenderer<Map.Entry<Integer, String>> {

	@Override
	public String getKey(Map.Entry<Integer, String> value) {
		// The concatenation turns the Integer into text; a null key becomes "null".
		return ""+value.getKey();
	}

	@Override
	public String getValue(Map.Entry<Integer, String> value) {
		return value.getValue();
	}

	@Override
	public boolean isKeyVisible() {
		return true;
	}
}
