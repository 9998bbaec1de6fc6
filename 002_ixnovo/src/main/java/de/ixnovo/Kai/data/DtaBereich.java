/*
 * Pairs the key and data groups of one Bereich, both created with the object.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Bereich (Tabelle bereich).
 */
public class DtaBereich extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaBereichPKey pKey = new DtaBereichPKey();
	public DtaBereichData data = new DtaBereichData();
}
