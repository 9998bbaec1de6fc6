/*
 * Table row that pairs a DtaTabellenPKey with its DtaTabellenData, both created with the row.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Tabelleneintrag (Tabelle tabellen).
 */
public class DtaTabellen extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaTabellenPKey pKey = new DtaTabellenPKey();
	public DtaTabellenData data = new DtaTabellenData();
}
