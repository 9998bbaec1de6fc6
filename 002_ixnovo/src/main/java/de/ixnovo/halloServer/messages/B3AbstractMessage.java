/*
 * Base for messages that create their records by reflection from a record class and notify
 * registered listeners once a request has been processed.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Gemeinsame Basis der Nachrichten: Anlegen der Sätze aus ihrer Klasse und die Listener.
 */
public abstract class B3AbstractMessage extends B3AbstractDataGroupItem {

	private static final long serialVersionUID = 1L;

	/**
	 * transient, so it is not serialized; after deserialization it is null and is created again on
	 * the next addMessageListener.
	 */
	private transient List<B3MessageListener> listeners;

	/**
	 * Calls the class's no-argument constructor; a missing or failing constructor becomes an
	 * unchecked RuntimeException naming the class.
	 */
	static B3DataGroupItem newRecord(Class<? extends B3DataGroupItem> recordClass) {
		try {
			return recordClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Satz " + recordClass.getName() + " kann nicht angelegt werden.", e);
		}
	}

	public void addMessageListener(B3MessageListener listener) {
		if (listeners == null)
			listeners = new ArrayList<>();
		listeners.add(listener);
	}

	/**
	 * Benachrichtigt die Listener über die verarbeitete Anfrage.
	 */
	public void fireMessageProcessed(String tac, String opc, B2DataGroupItem response, int returnCode) {
		// Each listener receives this message as the request; if no listener was added, nothing
		// happens.
		if (listeners != null)
			for (B3MessageListener l : listeners)
				l.messageProcessed(tac, opc, this, response, returnCode);
	}
}
