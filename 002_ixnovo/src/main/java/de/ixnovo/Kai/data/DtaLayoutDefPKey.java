/*
 * Key of a layout definition: mandant/haushalt, the owning userid and the layout code; userid is a
 * plain string item, while layout is a key item.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel einer Listendefinition.
 */
public class DtaLayoutDefPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
	public B2DataElementStringItem userid = new B2DataElementStringItem(50);
	public B2DataElementKeyItem layout = new B2DataElementKeyItem(8);
}
