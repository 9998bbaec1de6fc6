/*
 * Renders FreifeldDef items with the name, passed through B2Convert.fill with length 8, as key and
 * the description as display text; isKeyVisible returns true.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

public class FreifeldDefListCellRenderer extends BAbstractListCellRenderer<FreifeldDef> {

    public FreifeldDefListCellRenderer() {
        super();
    }

    @Override
    public String getKey(FreifeldDef value) {
        return B2Convert.fill(value.getName(), 8);
    }

    @Override
    public String getValue(FreifeldDef value) {
        return value.getBezeichnung();
    }

    public boolean isKeyVisible() {
        return true;
    }
}
