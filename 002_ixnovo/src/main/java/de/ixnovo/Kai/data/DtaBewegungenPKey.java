/*
 * Keys a Bewegung by a DtaInvPKey, a rubrik key of length 8 and an integer lfdnr of length 18.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel einer Bewegung.
 */
public class DtaBewegungenPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaInvPKey invKey = new DtaInvPKey();
	public B2DataElementKeyItem rubrik = new B2DataElementKeyItem(8);
	public B2DataElementIntegerItem lfdnr = new B2DataElementIntegerItem(18);
}
