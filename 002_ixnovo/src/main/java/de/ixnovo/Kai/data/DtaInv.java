/*
 * Combines an inventory item's key, DtaInvPKey, with its DtaInvData.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Inventargut (Tabelle inventar).
 */
public class DtaInv extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaInvPKey pKey = new DtaInvPKey();
	public DtaInvData data = new DtaInvData();
}
