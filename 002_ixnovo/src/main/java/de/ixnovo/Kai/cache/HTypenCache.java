/*
 * Configures the main type cache: parent key DtaMandantPKey, tag "HTY", and the main type query
 * and put message pairs passed to AbstractCache.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaMandantPKey;

/**
 * Cache der Haupttypen eines Buchungskreises.
 */
public class HTypenCache extends AbstractCache<DtaHType> {

	public HTypenCache(CacheManager cacheManager) {
		super(cacheManager, "HTY", DtaMandantPKey.class, MessageFactory.qryHTypeReq, MessageFactory.qryHTypeResp, MessageFactory.putHTypeReq, MessageFactory.putHTypeResp);
	}

	/**
	 * Returns a new empty record on each call.
	 */
	@Override
	protected DtaHType newSatz() {
		return new DtaHType();
	}
}
