/*
 * Renders DocumentCategory values in lists by their caption only; the key is null and hidden.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.Kai.shared.enumeration.DocumentCategory;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

public class DoccatListCellRenderer extends BAbstractListCellRenderer<DocumentCategory> {

	@Override
	public String getKey(DocumentCategory value) {
		return null;
	}

	@Override
	public String getValue(DocumentCategory value) {
		return value.getCaption();
	}

	@Override
	public boolean isKeyVisible() {
		return false;
	}
}
