/*
 * Configures the DtaInvNum cache with parent key DtaUTypePKey and tag "INVNUM"; only the query
 * pair is given, null goes in for both put messages.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaInvNum;
import de.ixnovo.Kai.data.DtaUTypePKey;

/**
 * Cache der Muster-Inventargüter eines Typs (nur lesen).
 */
public class InvNumCache extends AbstractCache<DtaInvNum> {

	public InvNumCache(CacheManager cacheManager) {
		super(cacheManager, "INVNUM", DtaUTypePKey.class, MessageFactory.qryInvNumReq, MessageFactory.qryInvNumResp, null, null);
	}

	/**
	 * Returns a new empty record on each call.
	 */
	@Override
	protected DtaInvNum newSatz() {
		return new DtaInvNum();
	}
}
