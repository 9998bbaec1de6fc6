/*
 * Login code of a capture device; the group declares no fields.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Anmeldecode eines Erfassungsgeräts.
 */
public class DtaLoginCode extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;
}
