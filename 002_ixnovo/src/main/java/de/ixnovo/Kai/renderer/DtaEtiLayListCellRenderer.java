/*
 * Gives each DtaEtiLay its trimmed etilay primary-key content as key and its trimmed bezeichnung
 * content as text, and reports the key as visible.
 */
package de.ixnovo.Kai.renderer;

import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

public class DtaEtiLayListCellRenderer extends BAbstractListCellRenderer<DtaEtiLay> {
    @Override
    public String getKey(DtaEtiLay value) {
        return value.pKey.etilay.getContent().trim();
    }

    @Override
    public String getValue(DtaEtiLay value) {
        return value.data.bezeichnung.getContent().trim();
    }

    public boolean isKeyVisible() {
        return true;
    }
}
