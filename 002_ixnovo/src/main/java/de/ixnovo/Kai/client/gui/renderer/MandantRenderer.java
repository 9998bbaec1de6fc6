/*
 * Renders Mandant items with the mandant code as key and the description as display text; both
 * isKeyVisible and isKeyAusgerichtet return true.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

public class MandantRenderer extends BAbstractListCellRenderer<Mandant> {

    public MandantRenderer() {
        super();
    }

    @Override
    public String getKey(Mandant value) {
        return value.getMandant();
    }

    @Override
    public String getValue(Mandant value) {
        return value.getBezeichnung();
    }

    public boolean isKeyVisible() {
        return true;
    }

    public boolean isKeyAusgerichtet() {
        return true;
    }
}
