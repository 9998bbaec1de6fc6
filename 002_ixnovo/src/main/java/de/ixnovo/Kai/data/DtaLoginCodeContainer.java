/*
 * Response group to a login code, declaring no fields of its own.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Antwort auf einen Anmeldecode.
 */
public class DtaLoginCodeContainer extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;
}
