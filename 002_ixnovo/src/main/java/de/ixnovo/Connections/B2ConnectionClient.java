package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;

/**
 * Transportweg einer B2Connection: schickt eine (komprimierte) Anfrage an die Gegenstelle und
 * liefert deren Antwort.
 */
public interface B2ConnectionClient
{
	/** Schickt die Anfrage und liefert die Antwort */
	B2ByteBuffer converse(B2ByteBuffer request) throws Exception;

	/** Beendet die Verbindung */
	void close();
}
