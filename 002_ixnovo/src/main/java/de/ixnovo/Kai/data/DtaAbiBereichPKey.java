/*
 * Keys an Inventurbereich by the whole key of its Inventur, including the Mandant key group inside
 * it, plus a bernummer of length 4.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Inventurbereichs.
 */
public class DtaAbiBereichPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaAbiStammPKey abistammPKey = new DtaAbiStammPKey();
	public B2DataElementKeyItem bernummer = new B2DataElementKeyItem(4);
}
