/*
 * Draws a horizontal separator across w grid columns, always one row high; it holds no data
 * element and fires no action.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import java.awt.BorderLayout;

import javax.swing.JSeparator;

import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Waagrechte Trennlinie ueber w Rasterspalten.
 */
public class B2CustHorizontalLine extends B2CustElement {

	private static final long serialVersionUID = 1L;

	public B2CustHorizontalLine(int x, int y, int w, B2DialogContext context) {
		super(x, y, w, 1, context);
		add(new JSeparator(), BorderLayout.CENTER);
	}
}
