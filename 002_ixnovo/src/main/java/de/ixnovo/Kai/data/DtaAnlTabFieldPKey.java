/*
 * Keys a tableau field by the tableau key plus a fieldName of length 5.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Feldes im Anlagen-Tableau.
 */
public class DtaAnlTabFieldPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaAnlTabPKey tabKey = new DtaAnlTabPKey();
	public B2DataElementKeyItem fieldName = new B2DataElementKeyItem(5);

	/**
	 * Maps fieldName to the lowercase column fieldname.
	 */
	public DtaAnlTabFieldPKey() {
		fieldName.setDbFieldName("fieldname");
	}
}
