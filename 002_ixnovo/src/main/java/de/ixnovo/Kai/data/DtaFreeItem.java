/*
 * Combines a free-field definition's key, its data and a large bemerkung string. getKey returns
 * haupttyp, untertyp and name, three strings reached through the nested type keys, with manHH left
 * out.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Freifelddefinition (Tabelle freeitemsdef); die Bemerkung schreibt DtaFreeItemErw.
 */
public class DtaFreeItem extends B3DataGroupItem implements CacheableData {

	private static final long serialVersionUID = 1L;

	public DtaFreeItemPKey pKey = new DtaFreeItemPKey();
	public DtaFreeItemData data = new DtaFreeItemData();
	public B2DataElementStringItem bemerkung = new B2DataElementStringItem(32000);

	@Override
	public String[] getKey() {
		return new String[] {pKey.typeKey.hauptTypeKey.haupttyp.getContent(), pKey.typeKey.untertyp.getContent(), pKey.name.getContent()};
	}
}
