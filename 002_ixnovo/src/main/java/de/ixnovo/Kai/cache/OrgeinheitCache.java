package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaMandantPKey;

/**
 * Cache der Organisationseinheiten eines Buchungskreises.
 */
public class OrgeinheitCache extends AbstractCache<DtaOrgEinheit> {

	public OrgeinheitCache(CacheManager cacheManager) {
		// Loads per Mandant and Buchungskreis through ORGQRY and writes through ORGPUT.
		super(cacheManager, "ORG", DtaMandantPKey.class, MessageFactory.qryOrgReq, MessageFactory.qryOrgResp, MessageFactory.putOrgReq, MessageFactory.putOrgResp);
	}

	@Override
	protected DtaOrgEinheit newSatz() {
		return new DtaOrgEinheit();
	}
}
