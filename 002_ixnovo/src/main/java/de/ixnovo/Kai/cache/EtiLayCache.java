/*
 * Configures the label layout cache: parent key DtaEtiTypPKey, tag "ETL", and the layout query and
 * put message pairs passed to AbstractCache.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiTypPKey;

/**
 * Cache der Etikettenlayouts eines Etikettentyps.
 */
public class EtiLayCache extends AbstractCache<DtaEtiLay> {

	public EtiLayCache(CacheManager cacheManager) {
		super(cacheManager, "ETL", DtaEtiTypPKey.class, MessageFactory.qryEtlReq, MessageFactory.qryEtlResp, MessageFactory.putEtlReq, MessageFactory.putEtlResp);
	}

	/**
	 * Returns a new empty record on each call.
	 */
	@Override
	protected DtaEtiLay newSatz() {
		return new DtaEtiLay();
	}
}
