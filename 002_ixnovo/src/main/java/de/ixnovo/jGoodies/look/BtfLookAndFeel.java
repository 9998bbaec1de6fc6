/*
 * Default look: black text, fixed grey backgrounds, a light blue table selection and the bold
 * default font for tab headers. The standard methods apply these values to tabbed panes and
 * buttons, and subclasses change the result by overriding the getters.
 */
package de.ixnovo.jGoodies.look;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

/**
 * Standard-Oberflaeche: Farben und Schriften der Dialogelemente; Unterklassen passen sie an.
 */
public class BtfLookAndFeel extends LookAndFeel {

	public BtfLookAndFeel() {
	}

	/** Gestaltung eines Reiters. */
	public void standard(JTabbedPane component) {
		// Goes through the overridable getter, so a subclass can change tab fonts without
		// overriding this method.
		component.setFont(getDefaultTabbedPaneFont());
	}

	/** Gestaltung einer Schaltflaeche. */
	public void standard(JButton jButton) {
		jButton.setFont(getDefaultFont());
		jButton.setForeground(getDefaultForeground());
	}

	public Color getDefaultForeground() {
		return Color.black;
	}

	public Color getDefaultBackground() {
		// Each call returns a new Color object with the same value.
		return new Color(238, 238, 238);
	}

	public Color getDefaultDialogHeaderBackground() {
		return new Color(200, 200, 200);
	}

	public Color getDefaultButtonBackground() {
		return new Color(220, 220, 220);
	}

	public Color getDefaultDisabledTextBackground() {
		return new Color(225, 225, 225);
	}

	public Color getDefaultTableHeaderBackground() {
		return new Color(200, 200, 200);
	}

	public Color getDefaultTableSelectionBackground() {
		return new Color(184, 207, 229);
	}

	public Font getDefaultTabbedPaneFont() {
		return getDefaultFontBold();
	}
}
