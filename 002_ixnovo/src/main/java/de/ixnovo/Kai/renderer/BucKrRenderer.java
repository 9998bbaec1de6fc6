/*
 * Supplies a list renderer with each DtaMandant's haushalt as key and its trimmed bezeichnung as
 * display text, and reports the key as visible.
 */
package de.ixnovo.Kai.renderer;

import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

public class BucKrRenderer extends BAbstractListCellRenderer<DtaMandant> {

    @Override
    public String getKey(DtaMandant value) {
        return value.pKey.haushalt.toExternalString();
    }

    @Override
    public String getValue(DtaMandant value) {
        return value.data.bezeichnung.toExternalString().trim();
    }

    public boolean isKeyVisible() {
        return true;
    }
}
