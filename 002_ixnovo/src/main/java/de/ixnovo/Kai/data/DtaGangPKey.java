/*
 * Keys a gang by a DtaAbiStammPKey plus the gangnr key item, the same two parts used in
 * DtaErgListeSKey01.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Inventurgangs.
 */
public class DtaGangPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaAbiStammPKey abikey = new DtaAbiStammPKey();
	public B2DataElementKeyItem gangnr = new B2DataElementKeyItem(3);
}
