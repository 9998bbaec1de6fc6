/*
 * Pairs the key and data groups of one Inventur, both created with the object.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Inventur (Tabelle abistamm).
 */
public class DtaAbiStamm extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaAbiStammPKey pKey = new DtaAbiStammPKey();
	public DtaAbiStammData data = new DtaAbiStammData();
}
