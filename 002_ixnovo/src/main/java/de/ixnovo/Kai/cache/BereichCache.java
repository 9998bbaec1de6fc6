/*
 * Configures the area cache: parent key DtaOrgEinheitPKey, tag "BER", and the area query and put
 * message pairs, all handed to AbstractCache.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;

/**
 * Cache der Bereiche einer Organisationseinheit.
 */
public class BereichCache extends AbstractCache<DtaBereich> {

	public BereichCache(CacheManager cacheManager) {
		super(cacheManager, "BER", DtaOrgEinheitPKey.class, MessageFactory.qryBereichReq, MessageFactory.qryBereichResp, MessageFactory.putBereichReq, MessageFactory.putBereichResp);
	}

	/**
	 * Returns a new empty record on each call.
	 */
	@Override
	protected DtaBereich newSatz() {
		return new DtaBereich();
	}
}
