/*
 * Combines a label position's key and its data; unlike DtaEtiLay it implements no getKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Etikettenposition (Tabelle etipos).
 */
public class DtaEtiPos extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaEtiPosPKey pKey = new DtaEtiPosPKey();
	public DtaEtiPosData data = new DtaEtiPosData();
}
