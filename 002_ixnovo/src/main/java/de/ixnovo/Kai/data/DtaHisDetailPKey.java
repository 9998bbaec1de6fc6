/*
 * Keys a field change by the full DtaHisPKey plus the integer lfdnr, so one history entry can have
 * several changes.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel einer Feldänderung eines Historieneintrags.
 */
public class DtaHisDetailPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaHisPKey hisKey = new DtaHisPKey();
	public B2DataElementIntegerItem lfdnr = new B2DataElementIntegerItem(9);
}
