/*
 * Holds the userid behind a history entry and two text lines, text1 and text2; the time of the
 * entry is kept in DtaHisPKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Text eines Historieneintrags.
 */
public class DtaHisData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem userid = new B2DataElementStringItem(50);
	public B2DataElementStringItem text1 = new B2DataElementStringItem(50);
	public B2DataElementStringItem text2 = new B2DataElementStringItem(50);
}
