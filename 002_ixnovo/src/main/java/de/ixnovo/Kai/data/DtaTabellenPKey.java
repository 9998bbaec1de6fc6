package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Tabelleneintrags (bis zu sechs Ebenen); keys[] sind key1..key6.
 */
public class DtaTabellenPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
	/**
	 * Declared before keys, so the array holds these objects and not null. Level n sits at
	 * keys[n-1], e.g. key3 is keys[2].
	 */
	public B2DataElementKeyItem key1 = new B2DataElementKeyItem(50);
	public B2DataElementKeyItem key2 = new B2DataElementKeyItem(50);
	public B2DataElementKeyItem key3 = new B2DataElementKeyItem(50);
	public B2DataElementKeyItem key4 = new B2DataElementKeyItem(50);
	public B2DataElementKeyItem key5 = new B2DataElementKeyItem(50);
	public B2DataElementKeyItem key6 = new B2DataElementKeyItem(50);
	/** Die Schlüsselebenen key1..key6, für Zugriffe über die Ebene. */
	public B2DataElementKeyItem[] keys = {key1, key2, key3, key4, key5, key6};
}
