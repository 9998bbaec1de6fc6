/*
 * Combines a haupttyp's key and data; unlike DtaGebaeude it implements no getKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Haupttyp (Tabelle haupttypen).
 */
public class DtaHType extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaHTypePKey pKey = new DtaHTypePKey();
	public DtaHTypeData data = new DtaHTypeData();
}
