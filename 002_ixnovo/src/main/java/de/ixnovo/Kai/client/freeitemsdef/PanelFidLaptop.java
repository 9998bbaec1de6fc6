/*
 * Sub-panel for laptop synchronisation of a free field. It shows a checkbox bound to
 * laptopsyncfeld and, only when that flag is set, a check row bound to laptoppflichtfeld. That row
 * is read-only when zu is true and a combo box otherwise.
 */
package de.ixnovo.Kai.client.freeitemsdef;

import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustCheckBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustComboBox;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustOutputField;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustPlainText;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustSubPanel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ein Panel zum DefaultDialog für freie Felder
 */
class PanelFidLaptop extends B2CustSubPanel
{
	static int[] myColumns = {12, 2, 12, 2, 12, 2, 12, 2, 12};
	static int[] myRows = {4, 6};

	public PanelFidLaptop( int x,
	                       int y,
	                       int width,
	                       int height,
	                       boolean zu,
	                       Map<String, DtaRubrik> mapRubrik,
	                       ContextFid context )
	{
		super( x, y, width, height, myRows, myColumns, context );

		// synchonisieren
		registerItem( "lblLaptopSynchronisieren", new B2CustPlainText( 0, 0, 1, 1, "synchronisieren", 1, context ) );
		// Whether the check row exists is decided from the flag when the panel is constructed, so
		// toggling the checkbox, which fires REFR, does not add or remove that row within this
		// panel.
		registerItem( "chbLaptopSynchronisieren", new B2CustCheckBox( 0, 1, 1, 1, context.editItem.data.laptopsyncfeld, "", 4, context ) ).sperren( zu ).defineAction( "REFR" );

		// Prüfungsfeld für Pflichtfelder im Laptop DMS  
		Map<String, String> mapPflicht = new LinkedHashMap<>();
		mapPflicht.put( "1", Const.pflichtBez[0] );
		// Option 2 is offered only for fields of data type Text in category Formel; the
		// LinkedHashMap keeps option 1 listed first.
		if( context.editItem.data.datatyp.toString().trim().equals( "Text" ) &&
		    context.editItem.data.kategorie.toString().trim().equals( "Formel" ) )
			mapPflicht.put( "2", Const.pflichtBez[1] );

		if( context.editItem.data.laptopsyncfeld.isTrue() )
		{
			registerItem( "lblLaptopPruefung", new B2CustPlainText( 2, 0, 1, 1, "Prüfung", 1, context ) );
			if( zu )
				registerItem( "edtLaptopPruefung",new B2CustOutputField( 2, 1, 1, 1, context.editItem.data.laptoppflichtfeld, 1, 4, context ) );
			else
				registerItem( "cbxLaptopPruefung", new B2CustComboBox( 2, 1, 1, 1, context.editItem.data.laptoppflichtfeld, 4, context ) ).fuellen( mapPflicht );
		}
	}
}
