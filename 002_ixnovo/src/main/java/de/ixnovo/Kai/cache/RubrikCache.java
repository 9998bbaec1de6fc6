package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaMandantPKey;

/**
 * Cache der Rubriken der Freifelder eines Buchungskreises.
 */
public class RubrikCache extends AbstractCache<DtaRubrik> {

	public RubrikCache(CacheManager cacheManager) {
		// Records are keyed by DtaMandantPKey and are read and written through the RBK query and
		// put messages.
		super(cacheManager, "RBK", DtaMandantPKey.class, MessageFactory.qryRbkReq, MessageFactory.qryRbkResp, MessageFactory.putRbkReq, MessageFactory.putRbkResp);
	}

	@Override
	protected DtaRubrik newSatz() {
		return new DtaRubrik();
	}
}
