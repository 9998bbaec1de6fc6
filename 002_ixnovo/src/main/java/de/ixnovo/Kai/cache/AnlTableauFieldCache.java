/*
 * Configures the tableau field cache: parent key DtaAnlTabPKey, tag "ATF", and the tableau-field
 * query and put message pairs, all handed to AbstractCache.
 */
package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabPKey;

/**
 * Cache der Felder eines Anlagen-Tableaus.
 */
public class AnlTableauFieldCache extends AbstractCache<DtaAnlTabField> {

	public AnlTableauFieldCache(CacheManager cacheManager) {
		super(cacheManager, "ATF", DtaAnlTabPKey.class, MessageFactory.qryAnlTabFieldsReq, MessageFactory.qryAnlTabFieldsResp, MessageFactory.putAnlTabFieldsReq, MessageFactory.putAnlTabFieldsResp);
	}

	/**
	 * Returns a new empty record on each call.
	 */
	@Override
	protected DtaAnlTabField newSatz() {
		return new DtaAnlTabField();
	}
}
