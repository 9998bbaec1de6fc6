/*
 * Request group of a collective change, declaring no fields of its own.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten einer Sammeländerung.
 */
public class DtaInvSammelPutRequest extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;
}
