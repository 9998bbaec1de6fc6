package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaEtagePKey;

/**
 * Cache der Räume (Standort 3) einer Etage.
 */
public class RaumCache extends AbstractCache<DtaRaum> {

	public RaumCache(CacheManager cacheManager) {
		// Loads per floor key through RAUQRY and writes through RAUPUT.
		super(cacheManager, "RAU", DtaEtagePKey.class, MessageFactory.qryRauReq, MessageFactory.qryRauResp, MessageFactory.putRauReq, MessageFactory.putRauResp);
	}

	@Override
	protected DtaRaum newSatz() {
		return new DtaRaum();
	}
}
