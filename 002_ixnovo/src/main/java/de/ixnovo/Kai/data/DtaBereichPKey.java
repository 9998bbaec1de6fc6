/*
 * Keys a Bereich by a DtaOrgEinheitPKey plus a bereich key item of length 4.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Bereichs (Unterorganisationseinheit).
 */
public class DtaBereichPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaOrgEinheitPKey orgEinheitKey = new DtaOrgEinheitPKey();
	public B2DataElementKeyItem bereich = new B2DataElementKeyItem(4);
}
