/*
 * Holds the editing state of the free field dialog shown by PanelFid: the field being edited with
 * its original and extended data, type keys, display mode, and sort and filter settings. The
 * panels read these fields directly while they are built, so editItem and editErw must be set
 * first.
 */
package de.ixnovo.Kai.client.freeitemsdef;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemErw;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.DefaultElements.B2CustScrollAndSlidePanel;

import java.util.ArrayList;
import java.util.List;

/*
 * Context für den Freie-Felder-Dialog.
 */
public class ContextFid extends B2DialogContext
{
	// Das neue bzw. zu editierende freie Feld.
	public DtaFreeItem editItem = null;
	public DtaFreeItem origItem = null;

	public DtaFreeItemErw editErw = null;

	public B2DataElementKeyItem haupttyp = new B2DataElementKeyItem( 3 );
	public B2DataElementKeyItem untertyp = new B2DataElementKeyItem( 3 );

	/**
	 * A value of 3 makes the extended data panel display-only.
	 */
	public int mode;

	public DtaFreeItem selectedItem = null;

	public B2DataElementBooleanItem extended = new B2DataElementBooleanItem( false );
	
	public B2CustScrollAndSlidePanel scrollPanel = null;
	
	public B2DataElementStringItem sortText = new B2DataElementStringItem( 11 );
	
	public List<CacheFilterModes> cacheFilterModesList;
	
	public List<String> catList = new ArrayList<>();

	public ContextFid( DialogController controller )
	{
		super( controller, PanelFid.class );
	}

}
