/*
 * Holds one changed field: its feldname and its old and new values. All three are strings,
 * whatever the type of the changed field itself.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Alter und neuer Wert eines Feldes.
 */
public class DtaHisDetailData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem feldname = new B2DataElementStringItem(15);
	public B2DataElementStringItem oldvalue = new B2DataElementStringItem(50);
	public B2DataElementStringItem newvalue = new B2DataElementStringItem(50);
}
