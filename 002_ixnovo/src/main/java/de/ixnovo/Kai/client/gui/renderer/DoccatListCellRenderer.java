/*
 * Renders DocumentCategory values by caption alone.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.Kai.shared.enumeration.DocumentCategory;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

public class DoccatListCellRenderer extends BAbstractListCellRenderer<DocumentCategory> {

    @Override
    public String getKey(DocumentCategory value) {
        // No key is produced, and isKeyVisible returns false, so the cell rests on the caption.
        return null;
    }

    @Override
    public String getValue(DocumentCategory value) {
        return value.getCaption();
    }

    public boolean isKeyVisible() {
        return false;
    }
}
