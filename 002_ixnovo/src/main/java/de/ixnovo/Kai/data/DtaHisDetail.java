/*
 * Combines one field change's key and data; its key extends a history entry's key with a running
 * number, lfdnr.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Feldänderung eines Historieneintrags (Tabelle hisdetail).
 */
public class DtaHisDetail extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaHisDetailPKey pKey = new DtaHisDetailPKey();
	public DtaHisDetailData data = new DtaHisDetailData();
}
