/*
 * Answers permission questions by scanning the user's Permission rows from the user service and
 * caches each answer in BERECHTIGUNGEN. Global checks look at admin levels, mandant checks at
 * compact mandant permissions, and booking-area checks at compact booking-area permissions fetched
 * in a ManBuckrMode. Several checks simply delegate to isGlobalAdmin or isAdmin.
 */
package de.ixnovo.Kai.server.services.berechtigungsService;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig(cacheNames = "BERECHTIGUNGEN")
public class BerechtigungsServiceImpl extends AbstractKaiServiceImpl implements BerechtigungsService {

	@Override
	@Cacheable
	public boolean isGlobalAdmin(User user) throws ServiceException {
		// A global admin needs a row with empty mandant and booking area and an admin level above
		// 0; a row limited to any mandant does not count.
		for (Permission perm : getServiceProvider().getUserService().getAllPermissions(user, user)) {
			if (perm.getMandant().isEmpty() && perm.getBuckr().isEmpty() && perm.getP_admin() > 0)
				return true;
		}
		return false;
	}

	@Override
	@Cacheable
	public boolean isAdmin(User user) throws ServiceException {
		// Any row with an admin level above 0 qualifies, whatever its scope.
		for (Permission perm : getServiceProvider().getUserService().getAllPermissions(user, user)) {
			if (perm.getP_admin() > 0)
				return true;
		}
		return false;
	}

	@Override
	@Cacheable
	public boolean darfLizenzErstellen(User user) throws ServiceException {
		// Needs global admin and the parameter LizenzErstellen set to true in any case; when the
		// parameter is missing, the default false denies it.
		return isGlobalAdmin(user) && B2Parameter.getInstance().get("LizenzErstellen", "false").equalsIgnoreCase("true");
	}

	@Override
	@Cacheable
	public boolean darfLizenzVerwalten(User user) throws ServiceException {
		return isGlobalAdmin(user);
	}

	@Override
	@Cacheable
	public boolean darfMandantenVerwalten(User user) throws ServiceException {
		return isGlobalAdmin(user);
	}

	@Override
	@Cacheable
	public boolean darfMandantVerwalten(User user, Mandant mandant) throws ServiceException {
		// Global admins pass for every mandant before any mandant rows are read.
		if (isGlobalAdmin(user))
			return true;
		for (Permission perm : getServiceProvider().getUserService().getAllCompactMandantPermissions(user, user, ManBuckrMode.ADMIN)) {
			if (perm.getMandant().equals(mandant.getMandant()) && perm.getP_admin() > 0)
				return true;
		}
		return false;
	}

	@Override
	@Cacheable
	public boolean darfBuchungskreiseVerwalten(User user) throws ServiceException {
		return isAdmin(user);
	}

	@Override
	@Cacheable
	public boolean darfBenutzerVerwalten(User user) throws ServiceException {
		return isAdmin(user);
	}

	@Override
	@Cacheable
	public boolean darfSynchronisieren(User user, Buchungskreis buckr) throws ServiceException {
		for (Permission perm : getServiceProvider().getUserService().getAllCompactBuckrPermissions(user, user, ManBuckrMode.SYNC)) {
			// Synchronising needs offline level 2 or more for the exact mandant and booking area,
			// while offline capture below needs only level 1, so level 1 allows capture but not
			// synchronising.
			if (perm.getMandant().equals(buckr.getMandant()) && perm.getBuckr().equals(buckr.getBuckr()) && perm.getP_offline() > 1)
				return true;
		}
		return false;
	}

	@Override
	@Cacheable
	public boolean darfOfflineErfassen(User user, Buchungskreis buckr) throws ServiceException {
		for (Permission perm : getServiceProvider().getUserService().getAllCompactBuckrPermissions(user, user, ManBuckrMode.OFFLINE)) {
			if (perm.getMandant().equals(buckr.getMandant()) && perm.getBuckr().equals(buckr.getBuckr()) && perm.getP_offline() > 0)
				return true;
		}
		return false;
	}

	@Override
	@Cacheable
	public boolean darfJournalAnzeigen(User user, Mandant mandant) throws ServiceException {
		// Matches on mandant alone, so level 2 or more in any booking area of that mandant grants
		// the journal.
		for (Permission perm : getServiceProvider().getUserService().getAllCompactBuckrPermissions(user, user, ManBuckrMode.ADMIN)) {
			if (perm.getMandant().equals(mandant.getMandant()) && perm.getP_offline() > 1)
				return true;
		}
		return false;
	}

	@Override
	@Cacheable
	public boolean darfEreignisProtokollAnzeigen(User user, Mandant mandant) throws ServiceException {
		// The event log is the journal under its later name, so the same check applies.
		return darfJournalAnzeigen(user, mandant);
	}

}
