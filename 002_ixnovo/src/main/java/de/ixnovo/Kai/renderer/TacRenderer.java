/*
 * Renders string-to-string map entries directly, the entry key as key and the entry value
 * unchanged as text, and reports the key as hidden.
 */
package de.ixnovo.Kai.renderer;

import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

import java.util.Map;

public class TacRenderer extends BAbstractListCellRenderer<Map.Entry<String,String>> {

    @Override
    public String getKey(Map.Entry<String,String> entry) {
        return entry.getKey();
    }

    @Override
    public String getValue(Map.Entry<String,String> value) {
        return value.getValue();
    }

    public boolean isKeyVisible() {
        return false;
    }
}
