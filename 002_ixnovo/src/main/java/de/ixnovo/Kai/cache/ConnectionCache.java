/*
 * Configures the connection cache: parent key DtaMandantPKey, tag "CON", and the connection query
 * and put message pairs, all handed to AbstractCache.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaMandantPKey;

/**
 * Cache der Verbindungen zu Anlagenbuchhaltungen eines Buchungskreises.
 */
public class ConnectionCache extends AbstractCache<DtaConnection> {

	public ConnectionCache(CacheManager cacheManager) {
		super(cacheManager, "CON", DtaMandantPKey.class, MessageFactory.qryConnectionReq, MessageFactory.qryConnectionResp, MessageFactory.putConnectionReq, MessageFactory.putConnectionResp);
	}

	/**
	 * Returns a new DtaConnection every time, never a shared one.
	 */
	@Override
	protected DtaConnection newSatz() {
		return new DtaConnection();
	}
}
