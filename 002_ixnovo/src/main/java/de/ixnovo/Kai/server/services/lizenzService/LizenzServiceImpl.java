/*
 * Keeps one serialized license in the btfsystem table and answers license questions for a mandant
 * from it. getLizenz reads and deserializes that value on each call. The checks combine the
 * license with a comparison against the server revision, and parameter switches can turn off the
 * license or revision check. Check results are cached in LIZENZ, which updateLizenz clears
 * together with the user, permission and mandant caches after writing a new license.
 */
package de.ixnovo.Kai.server.services.lizenzService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.LizenzFeatureKaidroid;
import de.ixnovo.Kai.pojo.LizenzFeatureMain;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.annotations.Journal;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.spring.PojoHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig( cacheNames = "LIZENZ")
public class LizenzServiceImpl extends AbstractKaiServiceImpl implements LizenzService
{
	/**
	 * Read once when the class loads, whereas "nolic" and "isDemo" are read again on every check.
	 */
	private static boolean NOVERSIONCHECK = B2Parameter.getInstance().get("NO_VERSION_CHECK", "false").equalsIgnoreCase("true");

	@Override
	@Cacheable
	public String getEncryptedLizenz() throws LizenzException
	{
		try
		{
			return PojoHelper.serializeObject( getLizenz());
		}
		catch ( Exception e)
		{
			throw new LizenzException( "Lizenzfehler", e);
		}
	}

	private Lizenz getLizenz() throws LizenzException
	{
		try
		{
			// Only the first row is used. A null or blank value yields an empty license, and a
			// value that fails to deserialize throws "Lizenzdaten ungültig". A missing row, or a
			// value that is not a Lizenz, falls through to "Keine Lizenzdaten vorhanden".
			ResultSet rs = getSql().executeQuery( "select lizenz from btfsystem", null);
			try
			{
				if ( rs.next())
				{
					String lic = rs.getString( 1);
					if ( lic != null && lic.trim().length() > 0)
					{
						try
						{
							Object o = PojoHelper.deserializeObject( lic);
							if ( o instanceof Lizenz)
								return (Lizenz) o;
						}
						catch ( Exception e)
						{
							throw new LizenzException( "Lizenzdaten ungültig.", e);
						}
					}
					else
					{
						return new Lizenz();
					}
				}
			}
			finally
			{
				getSql().close( rs);
			}

			throw new LizenzException( "Keine Lizenzdaten vorhanden.");
		}
		catch ( DatabaseException | SQLException | ParseException e)
		{
			throw new LizenzException( "Lizenzfehler", e);
		}
	}

	@Override
	@Transactional
	@Journal( tac = "MANPUT", msg = "'Lizenz aktualisiert.'")
	@CacheEvict( cacheNames = {
			"BENUTZER",
			"BERECHTIGUNGEN",
			"LIZENZ",
			"MANDANTEN" } , allEntries = true)
	public void updateLizenz( User user, String encryptedLizenz)
			throws ServiceValidationException, ServiceException
	{
		// Permission comes first, then the data must deserialize to a Lizenz, then the length
		// limit applies. Only then is the value written, to every btfsystem row, since the update
		// has no where clause.
		if ( !getServiceProvider().getBerechtigungsService().darfLizenzVerwalten( user))
			throw new ServiceValidationException( "Keine Berechtigung zur Verwaltung von Mandanten.");

		Object o = PojoHelper.deserializeObject( encryptedLizenz);
		if ( !( o instanceof Lizenz))
			throw new LizenzException( "Lizenzdaten ungültig.");

		if ( encryptedLizenz.length() > 16777215)
			throw new LizenzException( "Zuviele Lizenzdaten vorhanden.");

		try
		{
			getSql().executeUpdate( "update btfsystem set lizenz=?", new String[] { encryptedLizenz});
		}
		catch ( DatabaseException | SQLException | ParseException e)
		{
			throw new LizenzException( "Lizenzfehler", B2Utils.getCause( e));
		}
	}

	@Override
	@Cacheable
	public boolean isMandantLizensiert( Mandant mandant) throws LizenzException 
	{
		// Lizenzprüfung abgeschaltet?
		if ( B2Parameter.getInstance().get("nolic", "false").equalsIgnoreCase("true"))
			return true;

		// With "nolic" true the license is not read at all; otherwise both the revision and the
		// mandant entry must pass.
		Lizenz lizenz = getLizenz();
		return (checkVersion( lizenz.getVersion()) && lizenz.isLizenziert( mandant));
	}

	@Override
	@Cacheable
	public boolean isFeatureLizensiert( Mandant mandant, LizenzFeature terms) throws LizenzException 
	{
		// Lizenzprüfung abgeschaltet?
		if ( B2Parameter.getInstance().get("nolic", "false").equalsIgnoreCase("true"))
			return true;

		Lizenz lizenz = getLizenz();
		return ( checkVersion( lizenz.getVersion()) && lizenz.isLizenziert( mandant, terms));
	}

	private boolean checkVersion( String version) throws LizenzException 
	{
		// A license without a version skips the revision comparison.
		if ( version == null || version.isEmpty())
			return true;

		// Schalter für die Revisionsprüfung.
		if ( NOVERSIONCHECK)
			return true;

		// Demoversion: keine Revisionsprüfung.
		if ( B2Parameter.getInstance().get("isDemo", "false").equalsIgnoreCase("true"))
			return true;


		try
		{
			// Revision des Servers ermitteln.
			InstanceInfo instanceInfo = getServiceProvider().getServerInfoService().getServerInfo3( (User) null, Methods.getRevision());

			// Revision mit der Lizenzversion vergleichen.
			if ( instanceInfo.getRevision() != null)
			{
				// Only the part before the first hyphen is compared, trimmed and ignoring case, so
				// server revision "12-beta" matches license version "12". A server without a
				// revision passes, and a failed server lookup is logged and fails the check.
				String revision = instanceInfo.getRevision().split("-", -1)[0].trim();

				return (revision.equalsIgnoreCase(version));
			}

			return true;
		}
		catch( ServiceException e)
		{
			B2Protocol.getInstance().error( e);
			return false;
		}
	}

	@Override
	@Cacheable
	public void checkKaidroidDeviceLicense( Mandant mandant, String androidid) throws LizenzException 
	{
		// Lizenzprüfung abgeschaltet?
		if ( B2Parameter.getInstance().get("nolic", "false").equalsIgnoreCase("true"))
			return;

		Lizenz lic = getLizenz();
		LizenzMandant licMandant = lic.getMandant( mandant);
		// The MAIN feature check repeats the revision comparison, so a revision mismatch is
		// reported as an unlicensed mandant.
		if ( licMandant == null || !isFeatureLizensiert( mandant, LizenzFeature.MAIN))
			throw new LizenzException( "Mandant "+ mandant.getMandant() +" ist nicht lizenziert.");

		LizenzFeatureKaidroid lfKaidroid = (LizenzFeatureKaidroid) licMandant.getFeature( LizenzFeature.KAIDROID);
		if ( lfKaidroid == null || !lic.isLizenziert( licMandant, lfKaidroid))
			throw new LizenzException( "Komponente " + LizenzFeature.KAIDROID.getBezeichnung() + " ist für Mandant "+mandant.getMandant() +" nicht lizenziert.");

		// The device id must appear exactly in the KAIDROID id list.
		if ( !lfKaidroid.getIdList().contains( androidid))
			throw new LizenzException( "KaiDroid-ID "+ androidid +" ist für Mandant "+ mandant.getMandant() +" nicht lizenziert.");
	}

	@Override
	public void checkInventarAnzahl( Mandant mandant) throws ServiceException
	{
		// Lizenzprüfung abgeschaltet?
		if ( B2Parameter.getInstance().get("nolic", "false").equalsIgnoreCase("true"))
			return;

		Lizenz lic = getLizenz();
		LizenzMandant licMandant = lic.getMandant( mandant);
		if ( licMandant == null || !isFeatureLizensiert( mandant, LizenzFeature.MAIN))
			throw new LizenzException( "Mandant "+ mandant.getMandant() +" ist nicht lizenziert.");

		LizenzFeatureMain lfMain = (LizenzFeatureMain) licMandant.getFeature( LizenzFeature.MAIN);
		if ( lfMain == null || !lic.isLizenziert( licMandant, lfMain))
			throw new LizenzException( "Komponente " + LizenzFeature.MAIN.getBezeichnung() + " ist für Mandant "+mandant.getMandant() +" nicht lizenziert.");

		// Without a maximum the count is skipped and any number is allowed.
		if ( lfMain.getMaxInventarAnzahl() != null)
		{
			int invCount = 0;
			try
			{
				// Vorlageninventare werden nicht mitgezählt.
				String[] templateRange = Methods.getTemplateRange();
				// Numbers inside the template range, bounds included, are left out of the count.
				ResultSet rs = getSql().executeQuery( "select count(*) from inventar where mandant=? and not (nummer>=? and nummer<=?)", new Object[] { mandant.getMandant(), templateRange[0], templateRange[1]});
				try
				{
					if ( rs.next())
						invCount = rs.getInt( 1);
				}
				finally
				{
					getSql().close( rs);
				}
			}
			catch ( SQLException | ParseException e)
			{
				throw new DatabaseException( e);
			}

			// Reaching the maximum already fails, so the check passes only while the count is
			// below it: with a maximum of 100, 99 passes, 100 throws "erreicht" and 101 throws
			// "überschritten".
			if ( invCount == lfMain.getMaxInventarAnzahl().intValue())
				throw new LizenzException( "Maximale Anzahl Inventare (" + lfMain.getMaxInventarAnzahl() +") erreicht.");

			if( invCount > lfMain.getMaxInventarAnzahl().intValue())
				throw new LizenzException( "Maximale Anzahl Inventare (" + lfMain.getMaxInventarAnzahl() +") überschritten: " + invCount);
		}
	}
}
