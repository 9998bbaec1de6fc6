package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B2DataGroupItem;

/**
 * Wird von B2Connection nach jeder Anfrage mit der Nachricht benachrichtigt, an der er hängt.
 */
public interface B3MessageListener {

	/**
	 * request is the message this listener was added to.
	 */
	void messageProcessed(String tac, String opc, B2DataGroupItem request, B2DataGroupItem response, int returnCode);
}
