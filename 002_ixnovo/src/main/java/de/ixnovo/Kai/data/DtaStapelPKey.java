/*
 * Key of a stack entry: mandant/haushalt, the userid, a modus string built with 1, and the
 * inventory nummer, a key item built with 30 as in DtaInvPKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Stapeleintrags.
 */
public class DtaStapelPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
	public B2DataElementStringItem userid = new B2DataElementStringItem(50);
	public B2DataElementStringItem modus = new B2DataElementStringItem(1);
	public B2DataElementKeyItem nummer = new B2DataElementKeyItem(30);
}
