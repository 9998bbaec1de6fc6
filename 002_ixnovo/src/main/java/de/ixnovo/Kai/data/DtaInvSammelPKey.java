/*
 * Key group of a collective change, with no fields of its own.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel einer Sammeländerung.
 */
public class DtaInvSammelPKey extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;
}
