package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Inventargutes.
 */
public class DtaInvPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
	public B2DataElementKeyItem nummer = new B2DataElementKeyItem(30);

	/**
	 * Calling getFields() in the constructor registers the fields before any caller uses the key.
	 */
	public DtaInvPKey() {
		// gleich registrieren: der DB-Name "nummer" wird schon vor dem ersten Zugriff gebraucht
		getFields();
	}
}
