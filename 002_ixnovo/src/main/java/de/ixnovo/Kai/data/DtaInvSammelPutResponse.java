/*
 * Response group to a collective change, declaring no fields of its own.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Antwort auf eine Sammeländerung.
 */
public class DtaInvSammelPutResponse extends B3DataGroupItem {

	private static final long serialVersionUID = 1L;
}
