/*
 * Status of a location within a gang, an integer item built with 1, plus a bemerkung string built
 * with 100.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Status und Bemerkung eines Standorts in einem Gang.
 */
public class DtaRaumListeData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementIntegerItem status = new B2DataElementIntegerItem(1);
	public B2DataElementStringItem bemerkung = new B2DataElementStringItem(100);
}
