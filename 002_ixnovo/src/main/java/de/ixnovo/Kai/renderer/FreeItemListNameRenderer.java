/*
 * Renders DtaFreeItem records with the name primary-key content, untrimmed, as key and the trimmed
 * bezeichnung content as text, reporting the key as hidden.
 */
package de.ixnovo.Kai.renderer;

import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

public class FreeItemListNameRenderer extends BAbstractListCellRenderer<DtaFreeItem> {
    @Override
    public String getKey(DtaFreeItem value) {
        return value.pKey.name.getContent();
    }

    @Override
    public String getValue(DtaFreeItem value) {
        return value.data.bezeichnung.getContent().trim();
    }

    public boolean isKeyVisible() {
        return false;
    }
}
