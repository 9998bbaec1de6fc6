/*
 * Combines the key and data of a floor; getKey returns the nested gebaeude content, then the etage
 * content, and leaves out the manHH part.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Etage (Tabelle etagen).
 */
public class DtaEtage extends B3DataGroupItem implements CacheableData {

	private static final long serialVersionUID = 1L;

	public DtaEtagePKey pKey = new DtaEtagePKey();
	public DtaEtageData data = new DtaEtageData();

	@Override
	public String[] getKey() {
		return new String[] {pKey.gebaeudeKey.gebaeude.getContent(), pKey.etage.getContent()};
	}
}
