package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaMandantPKey;

/**
 * Cache der Mengeneinheiten eines Buchungskreises.
 */
public class MengeneinheitCache extends AbstractCache<DtaMengenEinheit> {

	public MengeneinheitCache(CacheManager cacheManager) {
		// Loads per Mandant and Buchungskreis through MENQRY and writes through MENPUT.
		super(cacheManager, "MEN", DtaMandantPKey.class, MessageFactory.qryMenReq, MessageFactory.qryMenResp, MessageFactory.putMenReq, MessageFactory.putMenResp);
	}

	@Override
	protected DtaMengenEinheit newSatz() {
		return new DtaMengenEinheit();
	}
}
