/*
 * Maps each FreifeldDef to its name as key and its bezeichnung, passed through without trimming,
 * as text, and reports the key as visible.
 */
package de.ixnovo.Kai.renderer;

import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

public class FreifeldDefRenderer extends BAbstractListCellRenderer<FreifeldDef> {

    @Override
    public String getKey(FreifeldDef value) {
        return value.getName();
    }

    @Override
    public String getValue(FreifeldDef value) {
        return value.getBezeichnung();
    }

    public boolean isKeyVisible() {
        return true;
    }
}
