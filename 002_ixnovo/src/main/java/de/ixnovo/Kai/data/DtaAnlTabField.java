/*
 * Pairs the key and data groups of one tableau field. bemerkung is kept as a separate item beside
 * them rather than inside data.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Feld eines Anlagen-Tableaus (Tabelle anltabfields); die Bemerkung schreibt DtaAnlTabFieldExt.
 */
public class DtaAnlTabField extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaAnlTabFieldPKey pKey = new DtaAnlTabFieldPKey();
	public DtaAnlTabFieldData data = new DtaAnlTabFieldData();
	public B2DataElementStringItem bemerkung = new B2DataElementStringItem(255);
}
