/*
 * Pairs a DtaInvPKey with one fremdschluessel string item, the same field that DtaInvData carries
 * as its last field.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Fremdschlüssel eines Inventargutes (Tabelle inventarfremd).
 */
public class DtaInvFremd extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaInvPKey pKey = new DtaInvPKey();
	public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);
}
