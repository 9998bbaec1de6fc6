/*
 * Renders entries mapping a string key to a DtaEtiTyp, with the map key as key text and the type's
 * description as display text.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

import java.util.Map;

public class DtaEtiTypListCellRenderer extends BAbstractListCellRenderer<Map.Entry<String, DtaEtiTyp>> {

    @Override
    public String getKey(Map.Entry<String, DtaEtiTyp> value) {
        return value.getKey();
    }

    @Override
    public String getValue(Map.Entry<String, DtaEtiTyp> value) {
        // A null entry value or description throws here; trim strips surrounding whitespace from
        // the stored content.
        return value.getValue().data.bezeichnung.getContent().trim();
    }

    public boolean isKeyVisible() {
        return true;
    }
}
