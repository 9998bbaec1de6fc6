/*
 * Scrollable detail panel with a single four-line remark area bound to the extended data of the
 * edited field; the area is locked when the context is in mode 3.
 */
package de.ixnovo.Kai.client.freeitemsdef;

import de.ixnovo.ScreenItems2.DefaultElements.B2CustInputArea;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollPanel;

/**
 * Ein Detail-Panel zum DefaultDialog für freie Felder
 */
class PanelErweitertDatenBody extends B2CustScrollPanel
{
	static int[] myColumns = {1, 98, 1};
	static int[] myRows = {1};

	public PanelErweitertDatenBody( int x, int y, int width, int height, ContextFid context )
	{
		super( x, y, width, height, myRows, myColumns, 100, myColumns.length, context );

		final int lineCount = 4;

		// Modus 3: nur Anzeige
		boolean zu = context.mode == 3;

		// Bemerkung
		registerItem( "edtBemerkung", new B2CustInputArea( 1, lineCount, 1, 92, 1, context.editErw.data.bemerkung, 1, 4, context ) ).sperren( zu );
		
		// Math.max(4, 100) is always 100, so the panel reserves 100 rows beyond the four the
		// remark area uses.
		this.setRows( Math.max( lineCount, 100 ) );
		setUnitIncrement(18);
		this.setContextID("PanelErweitertDatenBodyScroll_SCROLA");
	}
}
