/*
 * Statistics row of an inventory: its key (inventory and gang) paired with the counter group.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Statistikzeile einer Inventur.
 */
public class DtaInvStatistik extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaInvStatistikPKey pKey = new DtaInvStatistikPKey();
	public DtaInvStatistikData data = new DtaInvStatistikData();
}
