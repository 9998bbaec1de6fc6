/*
 * Search fields of one inventory item: the inventory key DtaInvPKey followed by thirty string
 * items, suchfeld1 to suchfeld30, each built with 255. The slots are separate named members rather
 * than an array, so code names each slot directly, and a new slot means a new member.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchfelder eines Inventargutes (Tabelle suchfelder).
 */
public class DtaSuchFelder extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Same key type as DtaInvNum.pKey, so a search-field row and an inventory sample share the
	 * layout of mandant/haushalt plus nummer.
	 */
	public DtaInvPKey pKey = new DtaInvPKey();
	/**
	 * All thirty items are built the same way. DtaPermData registers its numbered items in a loop
	 * with registerItem, but these are plain fields, so the numbering exists only in their names.
	 */
	public B2DataElementStringItem suchfeld1 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld2 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld3 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld4 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld5 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld6 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld7 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld8 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld9 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld10 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld11 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld12 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld13 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld14 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld15 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld16 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld17 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld18 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld19 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld20 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld21 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld22 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld23 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld24 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld25 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld26 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld27 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld28 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld29 = new B2DataElementStringItem(255);
	public B2DataElementStringItem suchfeld30 = new B2DataElementStringItem(255);
}
