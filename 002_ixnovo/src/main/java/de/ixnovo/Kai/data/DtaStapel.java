package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Inventargut im Stapel eines Benutzers (Tabelle stapel).
 */
public class DtaStapel extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	/**
	 * The key carries Mandant, user, modus and number; the data part declares no fields.
	 */
	public DtaStapelPKey pKey = new DtaStapelPKey();
	public DtaStapelData data = new DtaStapelData();
}
