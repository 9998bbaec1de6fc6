package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Exceptions.ServiceException;

/**
 * Dienst, der eine komprimierte Anfrage (DtaApplID, MsgPrefix3, Anfragesatz) an die Anwendung
 * weiterreicht und deren komprimierte Antwort (MsgPrefix3, Antwortsatz) liefert.
 */
public interface IpLen10Service {

	/**
	 * rq and the result are compressed buffers.
	 */
	B2ByteBuffer converse(B2ByteBuffer rq) throws ServiceException;
}
