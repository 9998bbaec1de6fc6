/*
 * Keys a free field by the nested DtaUTypePKey and a name key item. getMandant and getBucKr each
 * walk typeKey.hauptTypeKey.manHH and return that key's own value.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel einer Freifelddefinition (Typ und Feldname; Typ "   " = global).
 */
public class DtaFreeItemPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaUTypePKey typeKey = new DtaUTypePKey();
	public B2DataElementKeyItem name = new B2DataElementKeyItem(8);

	public String getMandant() {
		return typeKey.hauptTypeKey.manHH.getMandant();
	}

	public String getBucKr() {
		return typeKey.hauptTypeKey.manHH.getBucKr();
	}
}
