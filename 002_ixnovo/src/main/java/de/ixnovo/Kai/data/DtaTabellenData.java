/*
 * Value part of a table row: one string item, daten, stored beside the six-level key of
 * DtaTabellenPKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Wert eines Tabelleneintrags.
 */
public class DtaTabellenData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem daten = new B2DataElementStringItem(50);
}
