/*
 * Reply to a put request holding one data group record, created from the given class by the
 * inherited newRecord.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Antwort auf eine Put-Anfrage: der geschriebene Satz.
 */
public class B3MessagePutResponse extends B3AbstractMessage {

	private static final long serialVersionUID = 1L;

	public B3DataGroupItem data;

	public B3MessagePutResponse(Class<? extends B3DataGroupItem> dataClass) {
		data = newRecord(dataClass);
	}
}
