/*
 * Configures the aisle cache: parent key DtaAbiStammPKey, tag "GANG", and the aisle query and put
 * message pairs passed to AbstractCache.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaAbiStammPKey;

/**
 * Cache der Gänge einer Inventur.
 */
public class GangCache extends AbstractCache<DtaGang> {

	public GangCache(CacheManager cacheManager) {
		super(cacheManager, "GANG", DtaAbiStammPKey.class, MessageFactory.qryGangReq, MessageFactory.qryGangResp, MessageFactory.putGangReq, MessageFactory.putGangResp);
	}

	/**
	 * Returns a new empty record on each call.
	 */
	@Override
	protected DtaGang newSatz() {
		return new DtaGang();
	}
}
