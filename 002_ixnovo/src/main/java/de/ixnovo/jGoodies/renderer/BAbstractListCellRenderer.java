/*
 * Renders each list entry from the subclass's getKey and getValue in one of three layouts: text
 * only, "key - text", or an HTML two-column table whose key column is as wide as the widest key in
 * the list plus 8 pixels. If the subclass methods throw a RuntimeException, the entry's toString
 * is shown instead. Colours, selection and border come from DefaultListCellRenderer; only the text
 * and tooltip are set here.
 */
package de.ixnovo.jGoodies.renderer;

import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListModel;

/**
 * Darstellung eines Listeneintrags als Schluessel und Text ("Schluessel - Text"). Mit
 * ausgerichteten Schluesseln stehen die Texte aller Eintraege untereinander.
 */
public abstract class BAbstractListCellRenderer<T> extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	public abstract String getKey(T value);

	public abstract String getValue(T value);

	public boolean isKeyVisible() {
		return true;
	}

	/**
	 * Per-entry hook; by default every entry follows isKeyVisible().
	 */
	public boolean isKeyVisible(Object value) {
		return isKeyVisible();
	}

	public boolean isKeyAusgerichtet() {
		return false;
	}

	public String getToolTipText(Object value) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value == null) {
			// A single space instead of empty text keeps the row at normal height.
			setText(" ");
			return this;
		}
		String key, text;
		try {
			// An entry of the wrong type fails the cast with a ClassCastException, which the catch
			// below turns into plain toString text.
			key = isKeyVisible(value) ? getKey((T) value) : null;
			text = getValue((T) value);
		} catch (RuntimeException e) {
			// schon aufbereiteter Text (Unterklassen, die selbst aufbereiten)
			key = null;
			text = value.toString();
		}
		if (text == null)
			text = "";
		if (key == null || key.isEmpty())
			setText(text.isEmpty() ? " " : text);
		else if (isKeyAusgerichtet() && list != null) {
			FontMetrics fm = getFontMetrics(getFont());
			// Every rendered cell scans the whole model, so the cost grows with list size.
			// Example: keys "A" (8 px) and "ABC" (24 px) give a key column of 32 px.
			int width = maxKeyWidth(list, fm);
			// Escaping stops "<", ">" and "&" in keys or texts from being read as HTML.
			setText("<html><table cellpadding=0 cellspacing=0><tr><td width=" + (width + 8) + ">" + escape(key) + "</td><td>"
					+ escape(text) + "</td></tr></table></html>");
		} else
			setText(key + " - " + text);
		// The default null clears any tooltip left over from the previous entry this renderer
		// painted.
		setToolTipText(getToolTipText(value));
		return this;
	}

	@SuppressWarnings("unchecked")
	private int maxKeyWidth(JList<?> list, FontMetrics fm) {
		int max = 0;
		ListModel<?> model = list.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			Object o = model.getElementAt(i);
			if (o == null)
				continue;
			try {
				String k = isKeyVisible(o) ? getKey((T) o) : null;
				if (k != null)
					max = Math.max(max, fm.stringWidth(k));
			} catch (RuntimeException e) {
				// kein Schluessel
			}
		}
		return max;
	}

	private static String escape(String s) {
		// "&" is replaced first so the entities added afterwards are not escaped twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
