/*
 * Configures the label type cache: parent key DtaMandantPKey, tag "ETT", and the label type query
 * and put message pairs passed to AbstractCache.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaMandantPKey;

/**
 * Cache der Etikettentypen eines Buchungskreises.
 */
public class EtiTypCache extends AbstractCache<DtaEtiTyp> {

	public EtiTypCache(CacheManager cacheManager) {
		super(cacheManager, "ETT", DtaMandantPKey.class, MessageFactory.qryEttReq, MessageFactory.qryEttResp, MessageFactory.putEttReq, MessageFactory.putEttResp);
	}

	/**
	 * Returns a new empty record on each call.
	 */
	@Override
	protected DtaEtiTyp newSatz() {
		return new DtaEtiTyp();
	}
}
