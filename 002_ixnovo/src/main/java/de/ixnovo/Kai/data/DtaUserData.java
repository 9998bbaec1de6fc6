/*
 * Data part of a user row; it carries only the name string item.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten eines Benutzers.
 */
public class DtaUserData extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementStringItem name = new B2DataElementStringItem(100);
}
