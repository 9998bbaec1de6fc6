/*
 * Configures the label position cache: parent key DtaEtiLayPKey, tag "ETP", and the position query
 * and put message pairs passed to AbstractCache.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiLayPKey;

/**
 * Cache der Positionen eines Etikettenlayouts.
 */
public class EtiPosCache extends AbstractCache<DtaEtiPos> {

	public EtiPosCache(CacheManager cacheManager) {
		super(cacheManager, "ETP", DtaEtiLayPKey.class, MessageFactory.qryEtpReq, MessageFactory.qryEtpResp, MessageFactory.putEtpReq, MessageFactory.putEtpResp);
	}

	/**
	 * Returns a new empty record on each call.
	 */
	@Override
	protected DtaEtiPos newSatz() {
		return new DtaEtiPos();
	}
}
