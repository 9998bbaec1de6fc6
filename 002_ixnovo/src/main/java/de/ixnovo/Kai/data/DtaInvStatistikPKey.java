package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Inventur und Gang einer Statistikzeile; Gang "999" enthält die Gesamtwerte.
 */
public class DtaInvStatistikPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaAbiStammPKey abikey = new DtaAbiStammPKey();
	/**
	 * Three characters wide, so the totals code "999" uses the full width.
	 */
	public B2DataElementKeyItem gangnr = new B2DataElementKeyItem(3);
}
