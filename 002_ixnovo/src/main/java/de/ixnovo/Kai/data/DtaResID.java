/*
 * Resource ID record that holds only its key, with no data group.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Ressourcen-ID eines Erfassungsgeräts.
 */
public class DtaResID extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;

	public DtaResIDPKey pKey = new DtaResIDPKey();
}
