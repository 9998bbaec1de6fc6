/*
 * Converts between data elements and the strings the screen elements show, tests and sets yes/no
 * values, marks errors and maps style codes to alignments. Every method is a static helper used by
 * the B2Cust element classes.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementItem;

/**
 * Lesen und Schreiben der Werte von Datenelementen in der Anzeige.
 */
final class B2CustItemValue {

	private B2CustItemValue() {
	}

	static String text(Object value) {
		// Null gives an empty string; a data element gives its trimmed external form; any other
		// object gives its untrimmed toString.
		if (value == null)
			return "";
		if (value instanceof B2DataElementItem)
			return ((B2DataElementItem) value).toExternalString().trim();
		return value.toString();
	}

	/** Uebernimmt den Text in das Datenelement; false bei ungueltiger Eingabe. */
	static boolean set(B2DataElementItem item, String text) {
		// A missing data element counts as accepted.
		if (item == null)
			return true;
		// Any exception thrown by fromExternalString counts as a rejected text.
		try {
			item.fromExternalString(text == null ? "" : text);
			return true;
		} catch (RuntimeException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	static boolean isTrue(B2DataElementItem item) {
		if (item instanceof B2DataElementBooleanItem)
			return ((B2DataElementBooleanItem) item).isTrue();
		// Other elements are read from their text, ignoring case: J, X, 1, TRUE and JA count as
		// true, and anything else, including empty, is false.
		String s = text(item).toUpperCase();
		return s.equals("J") || s.equals("X") || s.equals("1") || s.equals("TRUE") || s.equals("JA");
	}

	static void setTrue(B2DataElementItem item, boolean value) {
		if (item instanceof B2DataElementBooleanItem) {
			if (value)
				((B2DataElementBooleanItem) item).setTrue();
			else
				((B2DataElementBooleanItem) item).setFalse();
		} else
			set(item, value ? "J" : "N");
	}

	/** Fehlerhafte Datenelemente (Fehlerattribut 'X' oder 'F') werden rot umrandet. */
	static void markError(JComponent c, B2DataElementItem item, Border normal) {
		char f = item == null ? ' ' : item.getFAttribut();
		if (f == 'X' || f == 'F')
			c.setBorder(BorderFactory.createLineBorder(Color.red, 2));
		else
			c.setBorder(normal);
	}

	/**
	 * Style 2 centres and 3 aligns right; every other value aligns left.
	 */
	static int alignment(int style) {
		switch (style) {
		case 2:
			return SwingConstants.CENTER;
		case 3:
			return SwingConstants.RIGHT;
		default:
			return SwingConstants.LEFT;
		}
	}
}
