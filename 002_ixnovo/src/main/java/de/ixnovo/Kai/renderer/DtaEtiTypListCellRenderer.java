/*
 * Gives each DtaEtiTyp its trimmed etityp primary-key content as key and its trimmed bezeichnung
 * content as text, and reports the key as visible.
 */
package de.ixnovo.Kai.renderer;

import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

public class DtaEtiTypListCellRenderer extends BAbstractListCellRenderer<DtaEtiTyp> {
    @Override
    public String getKey(DtaEtiTyp value) {
        return value.pKey.etityp.getContent().trim();
    }

    @Override
    public String getValue(DtaEtiTyp value) {
        return value.data.bezeichnung.getContent().trim();
    }

    public boolean isKeyVisible() {
        return true;
    }
}
