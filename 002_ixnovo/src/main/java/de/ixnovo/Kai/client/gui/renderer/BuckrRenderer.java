/*
 * Renders Buchungskreis items with their buckr code as key and their description as display text;
 * both isKeyVisible and isKeyAusgerichtet return true.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

public class BuckrRenderer extends BAbstractListCellRenderer<Buchungskreis> {

    public BuckrRenderer() {
        super();
    }

    @Override
    public String getKey(Buchungskreis value) {
        return value.getBuckr();
    }

    @Override
    public String getValue(Buchungskreis value) {
        return value.getBezeichnung();
    }

    public boolean isKeyVisible() {
        return true;
    }

    public boolean isKeyAusgerichtet() {
        return true;
    }
}
