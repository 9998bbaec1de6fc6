/*
 * Caches the areas of an inventory. They are loaded per DtaAbiStammPKey through ABBQRY and written
 * through ABBPUT, using the MessageFactory templates.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStammPKey;

/**
 * Cache der Bereiche einer Inventur.
 */
public class AbiBereichCache extends AbstractCache<DtaAbiBereich> {

	public AbiBereichCache(CacheManager cacheManager) {
		super(cacheManager, "ABB", DtaAbiStammPKey.class, MessageFactory.qryAbiBereichReq, MessageFactory.qryAbiBereichResp, MessageFactory.putAbiBereichReq, MessageFactory.putAbiBereichResp);
	}

	@Override
	protected DtaAbiBereich newSatz() {
		// Empty record that AbstractCache.put fills with the written key and data.
		return new DtaAbiBereich();
	}
}
