/*
 * Subtype row that pairs DtaUTypePKey with DtaUTypeData, both created eagerly with the row.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Untertyp (Tabelle untertypen).
 */
public class DtaUType extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaUTypePKey pKey = new DtaUTypePKey();
	public DtaUTypeData data = new DtaUTypeData();
}
