/*
 * Configures the building cache: parent key DtaMandantPKey, tag "GEB", and the building query and
 * put message pairs passed to AbstractCache.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaMandantPKey;

/**
 * Cache der Gebäude (Standort 1) eines Buchungskreises.
 */
public class GebaeudeCache extends AbstractCache<DtaGebaeude> {

	public GebaeudeCache(CacheManager cacheManager) {
		super(cacheManager, "GEB", DtaMandantPKey.class, MessageFactory.qryGebReq, MessageFactory.qryGebResp, MessageFactory.putGebReq, MessageFactory.putGebResp);
	}

	/**
	 * Returns a new empty record on each call.
	 */
	@Override
	protected DtaGebaeude newSatz() {
		return new DtaGebaeude();
	}
}
