/*
 * Data of an organisational unit: its bezeichnung and a fremdschluessel string, built with 50 like
 * the one in DtaInvFremdSKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten einer Organisationseinheit.
 */
public class DtaOrgEinheitData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(100);
	public B2DataElementStringItem fremdschluessel = new B2DataElementStringItem(50);
}
