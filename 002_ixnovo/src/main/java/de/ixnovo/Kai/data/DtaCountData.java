/*
 * Wraps one integer item, count, in a data group so a numeric result travels like any other group
 * record.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Anzahl der Sätze einer Abfrage.
 */
public class DtaCountData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementIntegerItem count = new B2DataElementIntegerItem(9);
}
