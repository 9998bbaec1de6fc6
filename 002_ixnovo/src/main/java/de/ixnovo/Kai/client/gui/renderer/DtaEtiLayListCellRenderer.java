/*
 * Renders entries mapping a string key to a DtaEtiLay, with the map key as key text and the
 * layout's description as display text.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

import java.util.Map;

public class DtaEtiLayListCellRenderer extends BAbstractListCellRenderer<Map.Entry<String, DtaEtiLay>> {

    @Override
    public String getKey(Map.Entry<String, DtaEtiLay> value) {
        return value.getKey();
    }

    @Override
    public String getValue(Map.Entry<String, DtaEtiLay> value) {
        // A null entry value or description throws here; trim strips surrounding whitespace from
        // the stored content.
        return value.getValue().data.bezeichnung.getContent().trim();
    }

    public boolean isKeyVisible() {
        return true;
    }
}
