/*
 * Renders map entries holding DtaConnection records, taking the map key unchanged as key and the
 * trimmed bezeichnung content of the entry value as text, with the key reported visible.
 */
package de.ixnovo.Kai.renderer;

import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

import java.util.Map;

public class DtaConnectionListCellRenderer extends BAbstractListCellRenderer<Map.Entry<String, DtaConnection>> {

    @Override
    public String getKey(Map.Entry<String, DtaConnection> value) {
        return value.getKey();
    }

    @Override
    public String getValue(Map.Entry<String, DtaConnection> value) {
        return value.getValue().data.bezeichnung.getContent().trim();
    }

    public boolean isKeyVisible() {
        return true;
    }
}
