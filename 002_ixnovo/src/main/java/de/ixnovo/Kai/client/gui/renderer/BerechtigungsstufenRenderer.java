/*
 * Renders Integer-to-String map entries in a list: the integer key becomes the key text, the
 * entry's value the display text, and isKeyVisible returns true.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

import java.util.Map;

public class BerechtigungsstufenRenderer extends BAbstractListCellRenderer<Map.Entry<Integer,String>> {

    public BerechtigungsstufenRenderer() {
        super();
    }

    @Override
    public String getKey(Map.Entry<Integer,String> value) {
        // Concatenating with an empty string turns a null key into "null" instead of throwing.
        return ""+value.getKey();
    }

    @Override
    public String getValue(Map.Entry<Integer,String> value) {
        return value.getValue();
    }

    public boolean isKeyVisible() {
        return true;
    }
}
