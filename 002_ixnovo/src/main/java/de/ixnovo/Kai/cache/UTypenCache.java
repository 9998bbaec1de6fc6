package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaHTypePKey;

/**
 * Cache der Untertypen eines Haupttyps.
 */
public class UTypenCache extends AbstractCache<DtaUType> {

	public UTypenCache(CacheManager cacheManager) {
		// Untertypen are grouped under a DtaHTypePKey and are read and written through the UType
		// query and put messages.
		super(cacheManager, "UTY", DtaHTypePKey.class, MessageFactory.qryUTypeReq, MessageFactory.qryUTypeResp, MessageFactory.putUTypeReq, MessageFactory.putUTypeResp);
	}

	@Override
	protected DtaUType newSatz() {
		return new DtaUType();
	}
}
