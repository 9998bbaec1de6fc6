/*
 * Keys a floor by nesting the full DtaGebaeudePKey, including its manHH, and adding the etage key
 * item.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel einer Etage (Standort 2).
 */
public class DtaEtagePKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaGebaeudePKey gebaeudeKey = new DtaGebaeudePKey();
	public B2DataElementKeyItem etage = new B2DataElementKeyItem(4);
}
