/*
 * Layout definition record: its key (mandant/haushalt, userid, layout) paired with the grouping
 * and field data.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Listendefinition (Tabelle layoutdef).
 */
public class DtaLayoutDef extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaLayoutDefPKey pKey = new DtaLayoutDefPKey();
	public DtaLayoutDefData data = new DtaLayoutDefData();
}
