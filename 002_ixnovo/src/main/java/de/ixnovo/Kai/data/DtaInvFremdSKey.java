/*
 * Search key that finds one inventory item by its fremdschluessel, within a mandant and haushalt
 * pair taken from DtaMandantPKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suche eines Inventargutes über den Fremdschlüssel.
 */
public class DtaInvFremdSKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaMandantPKey manHH = new DtaMandantPKey();
	public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);
}
