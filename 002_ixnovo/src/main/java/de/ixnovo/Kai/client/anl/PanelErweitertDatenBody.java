/*
 * Scrollable body of the extended-data panel with a single note input area bound to the bemerkung
 * field of the context's editErw data. The input is locked when the context is in mode 3.
 */
package de.ixnovo.Kai.client.anl;

import de.ixnovo.ScreenItems2.DefaultElements.B2CustInputArea;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollPanel;

class PanelErweitertDatenBody extends B2CustScrollPanel
{
	static int[] myColumns = { 1, 98, 1 }; 
	static int[] myRows = { 1 };
	
	public PanelErweitertDatenBody(int x, int y, int width, int height, ContextAnlTabField context)
	{
		super(x, y, width, height, myRows, myColumns, 100, myColumns.length, context);
	
		int cY = 4;
		// Mode 3 is the only mode that locks the note field.
		boolean sperren = context.mode==3;
		registerItem("edtBemerkung", new B2CustInputArea(1,cY,1,92,1, context.editErw.data.bemerkung, 1, 4, context))
				.sperren(sperren);

		// The panel keeps at least 100 rows, because cY is only 4.
		setRows(Math.max(cY,100));
		setUnitIncrement(18);
		// Scrollkontext
		setContextID("PanelErweitertDatenBodyScroll_SCROLA");
			
	}
}
