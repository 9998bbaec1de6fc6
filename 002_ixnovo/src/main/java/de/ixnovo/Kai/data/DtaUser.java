/*
 * User row that pairs DtaUserPKey with DtaUserData, both created with the row itself.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Benutzer (Tabelle benutzer).
 */
public class DtaUser extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaUserPKey pKey = new DtaUserPKey();
	public DtaUserData data = new DtaUserData();
}
