package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Connections.B2ConnectionClient;

/**
 * Verbindungsart einer B2Connection, die die Anfragen an einen IpLen10Service übergibt: im
 * eigenen Prozess (Einzelplatz, Server) oder über dessen Hessian-Proxy (Client).
 */
public class RmiDispatcher implements B2ConnectionClient {

	private IpLen10Service service;

	public void setService(IpLen10Service service) {
		this.service = service;
	}

	@Override
	public B2ByteBuffer converse(B2ByteBuffer request) throws Exception {
		// This fails if called before setService or after close().
		if (service == null)
			throw new IllegalStateException("Kein IpLen10Service für die Verbindung gesetzt.");
		return service.converse(request);
	}

	@Override
	public void close() {
		// Only the reference is dropped; a later setService makes the connection usable again.
		service = null;
	}
}
