/*
 * Renders arbitrary list items by handing each one to the shared DefaultStringConverter for key,
 * text, key visibility and tooltip. Map entries are unwrapped first, so the converter always sees
 * the entry's value and never its map key.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.Kai.shared.stringConverter.DefaultStringConverter;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

import java.util.Map;

public class KaiListCellRenderer extends BAbstractListCellRenderer<Object> {

    public String getKey(Object value) {
        // A null item or an instance of exactly Object, not a subclass, has no key.
        if (value == null) return null;
        if (value.getClass()==Object.class) return null;
        if (value instanceof Map.Entry) {
            // The entry's own key is ignored; only its value goes to the converter.
            return DefaultStringConverter.getInstance().getKey(((Map.Entry)value).getValue());
        }
        else {
            return DefaultStringConverter.getInstance().getKey(value);
        }
    }

    /**
     * Unlike getKey, null and plain Object items are not filtered here and go to the converter as
     * they are.
     */
    public String getValue(Object value) {
        if (value instanceof Map.Entry) {
            return DefaultStringConverter.getInstance().getText(((Map.Entry)value).getValue());
        }
        else {
            return DefaultStringConverter.getInstance().getText(value);
        }
    }

    /**
     * Takes the item, so key visibility is decided per item by the converter rather than fixed for
     * the renderer.
     */
    public boolean isKeyVisible(Object o) {
        if (o instanceof Map.Entry) {
            return DefaultStringConverter.getInstance().isKeyVisible(((Map.Entry) o).getValue());
        } else {
            return DefaultStringConverter.getInstance().isKeyVisible(o);
        }
    }

    public String getToolTipText(Object o) {
        if (o instanceof Map.Entry) {
            return DefaultStringConverter.getInstance().getToolTipText(((Map.Entry) o).getValue());
        } else {
            return DefaultStringConverter.getInstance().getToolTipText(o);
        }
    }

    /**
     * Returns true for every item, independent of the converter.
     */
    public boolean isKeyAusgerichtet() {
        return true;
    }
}
