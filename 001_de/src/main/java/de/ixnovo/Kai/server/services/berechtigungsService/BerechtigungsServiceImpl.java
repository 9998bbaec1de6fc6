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

/**
 * Every boolean answer is cached in "BERECHTIGUNGEN" by its arguments, so permission changes only
 * show once that cache is cleared.
 */
@Service
@Primary
@CacheConfig(cacheNames = "BERECHTIGUNGEN")
public class BerechtigungsServiceImpl extends AbstractKaiServiceImpl implements BerechtigungsService {
	
	public BerechtigungsServiceImpl() {
		super();
	}
	
	@Override
	@Cacheable
	public boolean isGlobalAdmin(User user) throws ServiceException {
		// wir suchen nach mindestens einer globalen Permission
		for( Permission perm : serviceProvider.getUserService().getAllPermissionsPerUser(user, user) ) {
			// A permission counts as global only if both Mandant and Buchungskreis are empty
			// strings and p_admin is positive.
			if( perm.getMandant().isEmpty() &&
				perm.getBuckr().isEmpty() &&
				perm.getP_admin() > 0 ) {
				return true;
			}
		}
		return false;
	}

	@Override
	@Cacheable
	public boolean isAdmin(User user) throws ServiceException {
		// ein einzelner Eintrag mit p_admin>0 reicht
		for( Permission perm : serviceProvider.getUserService().getAllPermissionsPerUser(user, user) ) {
			// Any positive p_admin counts, whatever Mandant or Buchungskreis it is bound to.
			if( perm.getP_admin() > 0 ) {
				return true;
			}
		}
		return false;
	}

	@Override
	@Cacheable
	public boolean darfLizenzErstellen(User user) throws ServiceException {
		// Needs global admin and the parameter "LizenzErstellen" set to "true" in any case; a
		// missing parameter defaults to "false", so creation stays off.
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
		// A global admin may manage every Mandant without checking its permissions.
		if( isGlobalAdmin(user) )
			return true;

		// Nur ein Admin-Permission für diesen Mandanten reicht
		for( Permission perm : serviceProvider.getUserService().getAllCompactMandantPermissions(user, user, ManBuckrMode.ADMIN) ) {
			// Only the Mandant is compared; the Buchungskreis of the permission does not matter
			// here.
			if( perm.getMandant().equals(mandant.getMandant()) &&
				perm.getP_admin() > 0 ) {
				return true;
			}
		}
		return false;
	}

	@Override
	@Cacheable
	public boolean darfBuchungskreiseVerwalten(User user) throws ServiceException {
		// sobald wir irgeneinen Admin haben, sind wir per default berechtigt Buchungskreise zu verwalten
		return isAdmin(user);
	}

	@Override
	@Cacheable
	public boolean darfBenutzerVerwalten(User user) throws ServiceException {
		// sobald wir irgeneinen Admin haben, sind wir per default berechtigt Benutzer zu verwalten
		return isAdmin(user);
	}

	@Override
	@Cacheable
	public boolean darfSynchronisieren(User user, Buchungskreis buckr) throws ServiceException {
		// nur wenn für diesen speziellen Buchungskreis ein p_offline>1 vorhanden ist, dürfen wir
		// synchronisieren
		for( Permission perm : serviceProvider.getUserService().getAllCompactBuckrPermissions(user, user, ManBuckrMode.SYNC) ) {
			// Both Mandant and Buchungskreis must match, and p_offline must be at least 2; a value
			// of 1 only allows offline entry.
			if( perm.getMandant().equals(buckr.getMandant()) &&
				perm.getBuckr().equals(buckr.getBuckr()) &&
				perm.getP_offline() > 1 ) {
				return true;
			}
		}
		return false;
	}

	@Override
	@Cacheable
	public boolean darfOfflineErfassen(User user, Buchungskreis buckr) throws ServiceException {
		// nur wenn für diesen speziellen Buchungskreis ein p_offline>0 vorhanden ist, dürfen wir
		// offline erfassen
		for( Permission perm : serviceProvider.getUserService().getAllCompactBuckrPermissions(user, user, ManBuckrMode.OFFLINE) ) {
			// p_offline of 1 or more suffices here, so every user allowed to synchronise may also
			// enter offline.
			if( perm.getMandant().equals(buckr.getMandant()) &&
				perm.getBuckr().equals(buckr.getBuckr()) &&
				perm.getP_offline() > 0 ) {
				return true;
			}
		}
		return false;
	}

	@Override
	@Cacheable
	public boolean darfEreignisProtokollAnzeigen(User user, Mandant mandant) throws ServiceException {
		// nur wenn für diesen Mandanten ein p_offline>1 vorhanden ist, dürfen wir
		// Ereignisprotokolle lesen
		for( Permission perm : serviceProvider.getUserService().getAllCompactBuckrPermissions(user, user, ManBuckrMode.ADMIN) ) {
			// The Buchungskreis is not compared, so p_offline of at least 2 in any Buchungskreis
			// of the Mandant is enough.
			if( perm.getMandant().equals(mandant.getMandant()) &&
				perm.getP_offline() > 1 ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * frühere Bezeichnung von {@link #darfEreignisProtokollAnzeigen(User, Mandant)}
	 */
	@Override
	public boolean darfJournalAnzeigen(User user, Mandant mandant) throws ServiceException {
		return serviceProvider.getBerechtigungsService().darfEreignisProtokollAnzeigen(user, mandant);
	}

}
