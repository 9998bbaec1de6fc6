/*
 * Request group that carries a single mandant key item; it has no other filter field, and its
 * group behaviour comes from B3DataGroupItem.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel der Wartungspakete eines Mandanten.
 */
public class DtaSupportPackageRequest extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementKeyItem mandant = new B2DataElementKeyItem(3);
}
