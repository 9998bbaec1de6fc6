/*
 * Subtype key: the full main-type key, with manHH and haupttyp, nested inside it, plus the
 * untertyp key item.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Untertyps.
 */
public class DtaUTypePKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaHTypePKey hauptTypeKey = new DtaHTypePKey();
	public B2DataElementKeyItem untertyp = new B2DataElementKeyItem(3);
}
