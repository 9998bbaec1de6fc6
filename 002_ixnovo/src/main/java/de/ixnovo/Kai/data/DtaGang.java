/*
 * Combines a gang's key and its data; like DtaEtiPos it implements no getKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Inventurgang (Tabelle gangliste).
 */
public class DtaGang extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaGangPKey pKey = new DtaGangPKey();
	public DtaGangData data = new DtaGangData();
}
