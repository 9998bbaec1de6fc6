/*
 * Query request with a search-key record built from the given class by the inherited newRecord,
 * plus a token string item initialized inline.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchanfrage: Suchschlüssel und Fortsetzungsmarke (token) der vorigen Antwort.
 */
public class B3MessageQryRequest extends B3AbstractMessage {

	private static final long serialVersionUID = 1L;

	public B3DataGroupItem sKey;
	public B2DataElementStringItem token = new B2DataElementStringItem(255);

	public B3MessageQryRequest(Class<? extends B3DataGroupItem> sKeyClass) {
		sKey = newRecord(sKeyClass);
	}
}
