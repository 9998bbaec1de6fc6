/*
 * Renders String-to-String map entries, mapping a null key or value to an empty string;
 * isKeyVisible returns false, so the entry's value carries the cell.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

import java.util.Map;

public class PrintSortListCellRenderer extends BAbstractListCellRenderer<Map.Entry<String,String>> {

    @Override
    public String getKey(Map.Entry<String,String> key) {
        // Substituting "" keeps callers from receiving null, for example an entry (null, "Name")
        // yields key "".
        return key.getKey()==null?"":key.getKey();
    }

    @Override
    public String getValue(Map.Entry<String,String> value) {
        return value.getValue()==null?"":value.getValue();
    }

    public boolean isKeyVisible() {
        return false;
    }
}
