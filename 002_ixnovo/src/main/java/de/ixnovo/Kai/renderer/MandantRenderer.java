/*
 * Renders DtaMandant records with the mandant key field as key and the trimmed bezeichnung as
 * text, reporting the key visible; BucKrRenderer differs only by keying on haushalt.
 */
package de.ixnovo.Kai.renderer;

import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

public class MandantRenderer extends BAbstractListCellRenderer<DtaMandant> {

    @Override
    public String getKey(DtaMandant value) {
        return value.pKey.mandant.toExternalString();
    }

    @Override
    public String getValue(DtaMandant value) {
        return value.data.bezeichnung.toExternalString().trim();
    }

    public boolean isKeyVisible() {
        return true;
    }
}
