/*
 * Wraps bemerkung, a string item of length 255, in its own data group.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Erweiterte Daten (Bemerkung) eines Tableau-Feldes.
 */
public class DtaAnlTabFieldExtData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem bemerkung = new B2DataElementStringItem(255);
}
