/*
 * Renders DtaMandant records keyed by mandant, with the key reported hidden, so the text carries
 * the identifying value.
 */
package de.ixnovo.Kai.renderer;

import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

public class MandantBuckrRenderer extends BAbstractListCellRenderer<DtaMandant> {

    @Override
    public String getKey(DtaMandant value) {
        return value.pKey.mandant.toExternalString();
    }

    @Override
    public String getValue(DtaMandant value) {
        // Falls back to mandant when haushalt has empty content, so an entry without haushalt
        // still shows its mandant rather than blank text.
        if(value.pKey.haushalt.isContentEmpty())
            return value.pKey.mandant.toExternalString();
        else
            return value.pKey.haushalt.toExternalString();
    }

    public boolean isKeyVisible() {
        return false;
    }
}
