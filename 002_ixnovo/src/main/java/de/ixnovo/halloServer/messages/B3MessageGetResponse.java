/*
 * Response holding one data record, created through newRecord from the given class when the
 * response is constructed.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Antwort auf eine Get-Anfrage: der gelesene Satz.
 */
public class B3MessageGetResponse extends B3AbstractMessage {

	private static final long serialVersionUID = 1L;

	public B3DataGroupItem data;

	public B3MessageGetResponse(Class<? extends B3DataGroupItem> dataClass) {
		data = newRecord(dataClass);
	}
}
