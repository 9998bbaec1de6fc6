/*
 * Configures the free field definition cache: parent key DtaUTypePKey, tag "FID", and the free
 * item query and put message pairs passed to AbstractCache.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaUTypePKey;

/**
 * Cache der Freifelddefinitionen eines Typs (Typ "   "/"   ": die globalen).
 */
public class FreeItemCache extends AbstractCache<DtaFreeItem> {

	public FreeItemCache(CacheManager cacheManager) {
		super(cacheManager, "FID", DtaUTypePKey.class, MessageFactory.qryFreeItemReq, MessageFactory.qryFreeItemResp, MessageFactory.putFreeItemReq, MessageFactory.putFreeItemResp);
	}

	/**
	 * Returns a new empty record on each call.
	 */
	@Override
	protected DtaFreeItem newSatz() {
		return new DtaFreeItem();
	}
}
