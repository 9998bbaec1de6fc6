/*
 * Renders list entries that are formatter class names. The display text is found by resolving each
 * class name through InvNumFormatterFactory and asking the formatter for its name. No key is
 * produced and isKeyVisible returns false.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

import java.awt.Component;

import javax.swing.JList;

public class FormatterListCellRenderer extends BAbstractListCellRenderer<String> {

    @Override
    public Component getListCellRendererComponent(
            JList<?> list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {

        // The cast throws ClassCastException if the list holds anything but strings.
        String s = getValue((String) value);
        setText(s);

        // The class name is handed to the superclass, which resolves it to the display name
        // through getValue.
        Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        return result;
    }

    @Override
    public String getKey(String value) {
        return null;
    }

    @Override
    public String getValue(String value) {
        // Each call resolves the formatter by class name again; the factory result is cast to
        // IInvNumFormatter to reach getName.
        return ((IInvNumFormatter)InvNumFormatterFactory.getFormatterByClassName(value)).getName();
    }

    public boolean isKeyVisible() {
        return false;
    }
}
