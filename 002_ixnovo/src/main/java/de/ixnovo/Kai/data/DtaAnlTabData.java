/*
 * Holds what a tableau carries besides its key: an applid of length 4, an applmode of length 6, a
 * bezeichnung of length 30 and an integer version of length 9.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten eines Anlagen-Tableaus.
 */
public class DtaAnlTabData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem applid = new B2DataElementStringItem(4);
	public B2DataElementStringItem applmode = new B2DataElementStringItem(6);
	public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(30);
	public B2DataElementIntegerItem version = new B2DataElementIntegerItem(9);
}
