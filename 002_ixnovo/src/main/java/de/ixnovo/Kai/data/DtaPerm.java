/*
 * Permission record: a key of mandant, userid and buckr, paired with the profile and unit data.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Berechtigung (Tabelle permissions).
 */
public class DtaPerm extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaPermPKey pKey = new DtaPermPKey();
	public DtaPermData data = new DtaPermData();
}
