/*
 * Caches the inventories. They are loaded per DtaMandantPKey through ABIQRY and written through
 * ABIPUT, using the MessageFactory templates.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaMandantPKey;

/**
 * Cache der Inventuren eines Buchungskreises.
 */
public class AbiStammCache extends AbstractCache<DtaAbiStamm> {

	public AbiStammCache(CacheManager cacheManager) {
		super(cacheManager, "ABI", DtaMandantPKey.class, MessageFactory.qryAbiStammReq, MessageFactory.qryAbiStammResp, MessageFactory.putAbiStammReq, MessageFactory.putAbiStammResp);
	}

	@Override
	protected DtaAbiStamm newSatz() {
		// Empty record that AbstractCache.put fills with the written key and data.
		return new DtaAbiStamm();
	}
}
