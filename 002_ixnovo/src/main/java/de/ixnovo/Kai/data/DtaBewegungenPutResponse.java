/*
 * Returns only an lfdnr, an integer item of length 18, matching the lfdnr in DtaBewegungenPKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Antwort auf das Schreiben einer Bewegung.
 */
public class DtaBewegungenPutResponse extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementIntegerItem lfdnr = new B2DataElementIntegerItem(18);
}
