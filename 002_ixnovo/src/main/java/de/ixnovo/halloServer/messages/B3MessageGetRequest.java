/*
 * Request carrying one key record created from the given class through newRecord, so that class
 * needs a no-argument constructor.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Lesen eines Satzes über seinen Schlüssel.
 */
public class B3MessageGetRequest extends B3AbstractMessage {

	private static final long serialVersionUID = 1L;

	public B3DataGroupItem pKey;

	public B3MessageGetRequest(Class<? extends B3DataGroupItem> pKeyClass) {
		pKey = newRecord(pKeyClass);
	}
}
