/*
 * Keys a position by the full DtaEtiLayPKey plus the integer items xpos and ypos, so the
 * coordinates belong to the key and not to DtaEtiPosData.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel einer Etikettenposition.
 */
public class DtaEtiPosPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaEtiLayPKey etiLayPKey = new DtaEtiLayPKey();
	public B2DataElementIntegerItem xpos = new B2DataElementIntegerItem(9);
	public B2DataElementIntegerItem ypos = new B2DataElementIntegerItem(9);
}
