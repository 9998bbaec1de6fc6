package de.ixnovo.ScreenItems2.DefaultElements;

import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Das Panel, das einen Dialogkontext anzeigt (die Panel-Klasse des Kontexts).
 */
public class B2CustMainPanel extends B2CustContainer {

	private static final long serialVersionUID = 1L;

	/**
	 * Always placed at 0,0 with size 1 by 1; rows and cols define its own grid.
	 */
	public B2CustMainPanel(int[] rows, int[] cols, B2DialogContext context) {
		super(0, 0, 1, 1, rows, cols, context);
	}
}
