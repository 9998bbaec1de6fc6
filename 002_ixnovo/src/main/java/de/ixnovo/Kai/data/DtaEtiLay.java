/*
 * Combines the key and data of a label layout; getKey returns the etityp content, then the etilay
 * content, and omits the manHH part nested in DtaEtiTypPKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Etikettenlayout (Tabelle etilay).
 */
public class DtaEtiLay extends B3DataGroupItem implements CacheableData {

	private static final long serialVersionUID = 1L;

	public DtaEtiLayPKey pKey = new DtaEtiLayPKey();
	public DtaEtiLayData data = new DtaEtiLayData();

	@Override
	public String[] getKey() {
		return new String[] {pKey.etiTypPKey.etityp.getContent(), pKey.etilay.getContent()};
	}
}
