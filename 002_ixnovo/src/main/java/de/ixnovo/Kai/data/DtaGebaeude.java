/*
 * Combines a building's key and data; getKey returns a one-element array with the gebaeude content
 * and leaves out the manHH part.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Gebäude (Tabelle gebaeude).
 */
public class DtaGebaeude extends B3DataGroupItem implements CacheableData {

	private static final long serialVersionUID = 1L;

	public DtaGebaeudePKey pKey = new DtaGebaeudePKey();
	public DtaGebaeudeData data = new DtaGebaeudeData();

	@Override
	public String[] getKey() {
		return new String[] {pKey.gebaeude.getContent()};
	}
}
