/*
 * Room record that implements CacheableData: getKey returns gebaeude, etage and raum in that
 * order, read through the nested path pKey.etageKey.gebaeudeKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Raum (Tabelle raeume).
 */
public class DtaRaum extends B3DataGroupItem implements CacheableData {

	private static final long serialVersionUID = 1L;

	public DtaRaumPKey pKey = new DtaRaumPKey();
	public DtaRaumData data = new DtaRaumData();

	@Override
	public String[] getKey() {
		return new String[] {pKey.etageKey.gebaeudeKey.gebaeude.getContent(), pKey.etageKey.etage.getContent(), pKey.raum.getContent()};
	}
}
