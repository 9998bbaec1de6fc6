/*
 * Configures the floor cache: parent key DtaGebaeudePKey, tag "ETA", and the floor query and put
 * message pairs passed to AbstractCache.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGebaeudePKey;

/**
 * Cache der Etagen (Standort 2) eines Gebäudes.
 */
public class EtageCache extends AbstractCache<DtaEtage> {

	public EtageCache(CacheManager cacheManager) {
		super(cacheManager, "ETA", DtaGebaeudePKey.class, MessageFactory.qryEtaReq, MessageFactory.qryEtaResp, MessageFactory.putEtaReq, MessageFactory.putEtaResp);
	}

	/**
	 * Returns a new empty record on each call.
	 */
	@Override
	protected DtaEtage newSatz() {
		return new DtaEtage();
	}
}
