/*
 * Combines a history entry's key with its DtaHisData text; DtaHisDetailPKey nests the same
 * DtaHisPKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Historieneintrag eines Inventargutes (Tabelle historie).
 */
public class DtaHis extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaHisPKey pKey = new DtaHisPKey();
	public DtaHisData data = new DtaHisData();
}
