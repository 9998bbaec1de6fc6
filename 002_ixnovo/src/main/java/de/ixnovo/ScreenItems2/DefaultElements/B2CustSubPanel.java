package de.ixnovo.ScreenItems2.DefaultElements;

import de.ixnovo.ScreenItems2.B2DialogContext;

/**
 * Teil-Panel mit eigenem Raster an einer Stelle des umgebenden Panels.
 */
public class B2CustSubPanel extends B2CustContainer {

	private static final long serialVersionUID = 1L;

	/**
	 * x, y, w and h place the panel in the surrounding grid; rows and cols define its own grid.
	 */
	public B2CustSubPanel(int x, int y, int w, int h, int[] rows, int[] cols, B2DialogContext context) {
		super(x, y, w, h, rows, cols, context);
	}
}
