package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Verbindung (Tabelle connections); configparams ist die Spalte, aus der die Stücke von data.configparams stammen.
 */
public class DtaConnection extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaConnectionPKey pKey = new DtaConnectionPKey();
	public DtaConnectionData data = new DtaConnectionData();
	/**
	 * Joined form of the ten 255-character pieces in data.configparams, which hold at most 2550
	 * characters.
	 */
	public B2DataElementStringItem configparams = new B2DataElementStringItem(32000);
}
