/*
 * Key of a room: the DtaEtagePKey plus the raum code, a key item built with 6.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Raumes (Standort 3).
 */
public class DtaRaumPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaEtagePKey etageKey = new DtaEtagePKey();
	public B2DataElementKeyItem raum = new B2DataElementKeyItem(6);
}
