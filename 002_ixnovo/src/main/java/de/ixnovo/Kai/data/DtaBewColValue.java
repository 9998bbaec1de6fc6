/*
 * Holds one named value of a Bewegung: the full Bewegung key, a name of length 8 and a value of
 * length 255, with no separate data group.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Wert eines Freifeldes einer Bewegung (Tabelle bewcolvalue).
 */
public class DtaBewColValue extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaBewegungenPKey pKey = new DtaBewegungenPKey();
	public B2DataElementStringItem name = new B2DataElementStringItem(8);
	public B2DataElementStringItem value = new B2DataElementStringItem(255);
}
