/*
 * Combines a label type's key and data; getBucKr returns whatever the manHH key's own getBucKr
 * returns.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Etikettentyp (Tabelle etityp).
 */
public class DtaEtiTyp extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaEtiTypPKey pKey = new DtaEtiTypPKey();
	public DtaEtiTypData data = new DtaEtiTypData();

	public String getBucKr() {
		return pKey.manHH.getBucKr();
	}
}
