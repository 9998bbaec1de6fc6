/*
 * Pairs the key and data groups of one Inventurbereich. Both are created with the object, so
 * neither starts out null.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Inventurbereich (Tabelle abibereich).
 */
public class DtaAbiBereich extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaAbiBereichPKey pKey = new DtaAbiBereichPKey();
	public DtaAbiBereichData data = new DtaAbiBereichData();
}
