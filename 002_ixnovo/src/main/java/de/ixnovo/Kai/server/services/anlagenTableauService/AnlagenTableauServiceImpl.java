package de.ixnovo.Kai.server.services.anlagenTableauService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlagenTableau;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.spring.SQLHelper;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig(cacheNames = "ANLAGENTABLEAU")
public class AnlagenTableauServiceImpl extends AbstractKaiServiceImpl implements AnlagenTableauService {

	@Override
	@Cacheable
	public AnlagenTableau getDialogTableau(User user, Buchungskreis buckr) throws ServiceException {
		// Any tableau the booking area does not have itself comes from the "0000" fallback in
		// getTableau.
		return getTableau(user, buckr, buckr.getDialogtab());
	}

	@Override
	@Cacheable
	public AnlagenTableau getImportTableau(User user, Buchungskreis buckr) throws ServiceException {
		// This reads the dialog tableau name too, so import and dialog results are the same for
		// one booking area.
		return getTableau(user, buckr, buckr.getDialogtab());
	}

	@Override
	@Cacheable
	public AnlagenTableau getExportTableau(User user, Buchungskreis buckr) throws ServiceException {
		// This reads the dialog tableau name too, so export and dialog results are the same for
		// one booking area.
		return getTableau(user, buckr, buckr.getDialogtab());
	}

	/**
	 * Looks up by mandant, booking area and table name; with no own row it retries once under
	 * booking area "0000". Returns null when neither exists.
	 */
	private AnlagenTableau getTableau(User user, Buchungskreis buckr, String tabname) throws ServiceException {
		AnlagenTableau search = new AnlagenTableau();
		search.setMandant(buckr.getMandant());
		search.setBuckr(buckr.getBuckr());
		search.setTabname(tabname);
		AnlagenTableau result = (AnlagenTableau) SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_TABNAME");
		// The check on "0000" keeps the same query from running twice when the caller already
		// asked for the fallback area.
		if (result == null && !"0000".equals(buckr.getBuckr())) {
			search.setBuckr("0000");
			result = (AnlagenTableau) SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_TABNAME");
		}
		return result;

	}

}
