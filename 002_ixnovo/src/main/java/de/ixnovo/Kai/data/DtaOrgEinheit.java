/*
 * Organisational unit record: a key of mandant/haushalt and orgeinheit, paired with the
 * bezeichnung and fremdschluessel data.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Organisationseinheit (Tabelle orgeinheit).
 */
public class DtaOrgEinheit extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaOrgEinheitPKey pKey = new DtaOrgEinheitPKey();
	public DtaOrgEinheitData data = new DtaOrgEinheitData();
}
