/*
 * Holds manHH and key1 in the same key item shape as DtaTabellenPKey, but none of the key levels
 * key2 to key6.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel der Tabellenabfrage (erste Ebene).
 */
public class DtaTabellenSKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
	public B2DataElementKeyItem key1 = new B2DataElementKeyItem(50);
}
