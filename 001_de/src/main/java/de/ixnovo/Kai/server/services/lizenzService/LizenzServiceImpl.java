/*
 * Reads the license text stored in the lizenz column of table btfsystem, parses it into a Lizenz
 * object and answers license questions from it. Every public query and check starts from
 * getLizenz, which queries and parses the stored text again, so repeated answers rely on the
 * Spring caches named in the annotations. updateLizenz validates new text before writing it and
 * clears those caches afterwards. The two Boolean checks also require the license version to match
 * the running server revision, and the void checks report failure by throwing LizenzException.
 */
package de.ixnovo.Kai.server.services.lizenzService;

import de.ixnovo.Annotations.Transactional;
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
import de.ixnovo.Kai.server.annotations.OldCacheEvict;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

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
@CacheConfig(cacheNames="LIZENZ")
public class LizenzServiceImpl extends AbstractKaiServiceImpl implements LizenzService {
	
	/**
	 * Liefert die Lizenzdaten in Form einer verschlüsselten JSON-Zeichenkette.
	 */
	@Override
	@Cacheable
	@WebCacheMethod
	public String getEncryptedLizenz() throws LizenzException {
		try {
			// Any failure, including a LizenzException from getLizenz, is rewrapped as a new
			// LizenzException "Lizenzfehler".
			return PojoHelper.serializeObject2JSON(getLizenz());
		} catch (Exception e) {
			throw new LizenzException("Lizenzfehler", e);
		}
	}	
	
	/**
	 * Liefert Einblick in die eigentlichen Lizenzdaten.
	 */
	private Lizenz getLizenz() throws LizenzException {
		try {
			// Only the first row returned is read; an empty result leads to the "Keine Lizenzdaten
			// vorhanden" exception below.
			ResultSet rs = getSql().executeQuery("select lizenz from btfsystem", null);
			try {
				if(rs.next()) {
					String lic = rs.getString(1);
					// A null or whitespace-only value counts as no license and yields an empty
					// Lizenz instead of an error.
					if(lic != null && lic.trim().length()>0) {
						// serialisierte Zeichenfolge vorhanden
						try {
							Object o = PojoHelper.deserializeJSON2Object(Lizenz.class, lic, Methods.convertLicenseToJSON);
							// If the parser returns something other than a Lizenz, control falls
							// through to the "Keine Lizenzdaten vorhanden" exception.
							if(o instanceof Lizenz)
								return (Lizenz) o;
						} catch(Exception e) {
							throw new LizenzException("Lizenzdaten ungültig.", e);
						}
					} else {
						// keine Lizenzdaten vorhanden
						return new Lizenz();
					}
				}
			} finally {
				// Closes the result set on every path, including the early returns inside the try.
				getSql().close(rs);
			}
			throw new LizenzException("Keine Lizenzdaten vorhanden.");
		} catch(DatabaseException | SQLException | ParseException e ) {
			throw new LizenzException("Lizenzfehler", e);
		}
	}
	
	/**
	 * Aktualisiert die verschlüsselte Lizenz. Dazu wird versucht die
	 * Lizenz zu entschlüsseln und zu deserialisieren. Ist dies nicht
	 * möglich wird auch nicht geschrieben.
	 */
	@Override
	@Transactional
	@CacheEvict(cacheNames={"BENUTZER", "BERECHTIGUNGEN", "LIZENZ", "MANDANTEN"}, allEntries=true)
	@OldCacheEvict
	public void updateLizenz(User user, String encryptedLizenz) throws ServiceValidationException, ServiceException {
		// Permission is checked before anything is parsed or written.
		if(!serviceProvider.getBerechtigungsService().darfLizenzVerwalten(user)) {
			throw new ServiceValidationException("Keine Berechtigung zur Verwaltung von Mandanten.");
		}

		try {
			// Parsed only to validate; the result is discarded and the original text is what gets
			// stored, so unparsable data never reaches the table.
			PojoHelper.deserializeJSON2Object(Lizenz.class, encryptedLizenz, Methods.convertLicenseToJSON); 
		} catch(Exception e) {
			throw new LizenzException("Lizenzdaten ungültig.", e); 
		}
		// The size limit is checked after parsing, so oversized but parsable text is still
		// rejected before the update.
		if(encryptedLizenz.length()>16777215) {
			throw new LizenzException("Zuviele Lizenzdaten vorhanden.");
		}
		
		try {
			// The update has no where clause and so sets every row; the journal entry is written
			// only if at least one row changed.
			if(getSql().executeUpdate("update btfsystem set lizenz=?", new String[] { encryptedLizenz }) != 0) {
				serviceProvider.getJournalService().log("MANPUT", "IUPD", user, 0, "Lizenz aktualisiert.");
			}
		} catch(DatabaseException | SQLException | ParseException e ) {
			throw new LizenzException("Lizenzfehler", B2Utils.getCause(e));
		}
	}

	@Override
	@Cacheable
	@WebCacheMethod
	public Boolean isMandantLizensiert(Mandant mandant) throws LizenzException {
		Lizenz lizenz = getLizenz();
		// checkVersion runs first; on a version mismatch the mandant is never looked up in the
		// license.
		return checkVersion(lizenz.getVersion()) && lizenz.isLizenziert(mandant);
	}

	@Override
	@Cacheable
	@WebCacheMethod
	public Boolean isFeatureLizensiert(@WebCacheParam Mandant mandant, LizenzFeature feature) throws LizenzException {
		Lizenz lizenz = getLizenz();
		return checkVersion(lizenz.getVersion()) && lizenz.isLizenziert(mandant, feature);
	}

	/**
	 * Returns true when the license gives no version, or when the server revision is null, blank
	 * or "0.0", since then nothing can be compared.
	 */
	private boolean checkVersion(String version) throws LizenzException {
		if(version == null || version.isEmpty()) {
			// keine Version vorgegeben
			return true;
		}
		try {
			InstanceInfo instanceInfo = serviceProvider.getServerInfoService().getServerInfo3(null, Methods.getRevision());
			if(instanceInfo.getRevision() == null || instanceInfo.getRevision().isBlank() || instanceInfo.getRevision().equals("0.0")) {
				// Kontrolle unmöglich
				return true;
			}
			// Only the part before the first hyphen is compared, trimmed and ignoring case:
			// revision "4.2-beta" becomes "4.2" and matches version "4.2".
			String revision = instanceInfo.getRevision().split("-", -1)[0].trim();
			return revision.equalsIgnoreCase(version);
		} catch (ServiceException e) {
			// A failed server-info lookup is logged and treated as a mismatch, so the check
			// returns false.
			B2Protocol.getInstance().error(e);
		}
		return false;
	}

	/**
	 * Prüft Lizenzdaten für ein KaiDroid-Gerät. 
	 */
	@Override
	@Cacheable
	public void checkKaidroidDeviceLicense(Mandant mandant, String androidid) throws LizenzException {
		Lizenz lic = getLizenz();
		LizenzMandant licMandant = lic.getMandant(mandant);
		LizenzFeatureKaidroid lfKaidroid = licMandant == null ? null
				: (LizenzFeatureKaidroid) licMandant.getFeature(LizenzFeature.KAIDROID);
		// Fails when the mandant has no license entry, has no KAIDROID feature, or the license
		// rejects that feature for it.
		if(lfKaidroid == null || !lic.isLizenziert(licMandant, lfKaidroid)) {
			throw new LizenzException("Komponente "+LizenzFeature.KAIDROID.getBezeichnung()
					+" ist für Mandant "+mandant.getMandant()+" nicht lizenziert.");
		}
		// The device id must be contained in the feature's id list.
		if(!lfKaidroid.getIdList().contains(androidid)) {
			throw new LizenzException("KaiDroid-ID "+androidid+" ist für Mandant "+mandant.getMandant()
			+" nicht lizenziert.");
		}
	}

	/**
	 * Prüft die Lizenz in Bezug auf die Anzahl der Inventare für diesen Mandanten.
	 */
	@Override
	@Cacheable
	public void checkInventarAnzahl(Mandant mandant) throws ServiceException {
		Lizenz lic = getLizenz();
		
		LizenzMandant licMandant = lic.getMandant(mandant);
		// Going through isFeatureLizensiert means the MAIN check also includes the version
		// comparison.
		if(licMandant == null || !isFeatureLizensiert(mandant, LizenzFeature.MAIN)) {
			throw new LizenzException("Mandant "+mandant.getMandant()+" ist nicht lizenziert.");
		}

		LizenzFeatureMain lfMain = (LizenzFeatureMain) licMandant.getFeature(LizenzFeature.MAIN);
		if(lfMain == null || !lic.isLizenziert(licMandant, lfMain)) {
			throw new LizenzException("Komponente "+LizenzFeature.MAIN.getBezeichnung()
					+" ist für Mandant "+mandant.getMandant()+" nicht lizenziert.");
		}
		// A null maximum means no inventory limit, and no count query runs.
		if(lfMain.getMaxInventarAnzahl() != null) {
			int invCount = 0;
			try {
				String[] templateRange = Methods.getTemplateRange();
				// Inventories whose nummer lies inside the range from Methods.getTemplateRange are
				// not counted.
				ResultSet rs = getSql().executeQuery("select count(*) from inventar where mandant=? and not (nummer>=? and nummer<=?)", 
					new Object[] { mandant.getMandant(), templateRange[0], templateRange[1] });
				try {
					if(rs.next())
						invCount = rs.getInt(1);
				} finally {
					getSql().close(rs);
				}
			} catch(SQLException | ParseException e) {
				throw new DatabaseException(e);
			}
			// Reaching the limit already fails: with a maximum of 100, a count of 99 passes, 100
			// throws "erreicht" and 101 throws "überschritten: 101".
			if(invCount == lfMain.getMaxInventarAnzahl()) {
				throw new LizenzException("Maximale Anzahl Inventare ("+lfMain.getMaxInventarAnzahl()+") erreicht.");
			}
			if(invCount > lfMain.getMaxInventarAnzahl()) {
				throw new LizenzException("Maximale Anzahl Inventare ("+lfMain.getMaxInventarAnzahl()+") überschritten: "+invCount);
			}
		}
	}
}
