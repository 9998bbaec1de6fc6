package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Bewegung eines Inventargutes in einer Rubrik (Tabelle bewegungen).
 */
public class DtaBewegungen extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds only the key; a movement has no further data group here.
	 */
	public DtaBewegungenPKey pKey = new DtaBewegungenPKey();
}
