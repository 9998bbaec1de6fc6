/*
 * Grid container for one tab's content, always placed at 0,0 with size 1 by 1; only rows, columns
 * and context vary.
 */
package de.ixnovo.ScreenItems2.DefaultElements;

import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Inhalt eines Reiters (B2CustTabbedPanel).
 */
public class B2CustTabbedElement extends B2CustContainer {

	private static final long serialVersionUID = 1L;

	public B2CustTabbedElement(int[] rows, int[] cols, B2DialogContext context) {
		super(0, 0, 1, 1, rows, cols, context);
	}
}
