package de.ixnovo.Kai.server.services.lizenzService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.exception.LizenzException;

/**
 * Zugriff auf Lizenzdaten.
 */
public interface LizenzService
{
	/**
	 * Serialized form of the stored license; fails if no license row exists or the data is
	 * invalid.
	 */
	String getEncryptedLizenz() throws LizenzException;

	/**
	 * Requires the right to manage licenses; the data must deserialize to a Lizenz and be at most
	 * 16777215 characters long.
	 */
	void updateLizenz( User user, String lizenzData) throws LizenzException, ServiceValidationException, ServiceException;

	/**
	 * Prüfe die Gesamtlizenz des Mandanten.
	 * 
	 * Dabei wird die Version mitgeprüft: Nimm Revision des Servers und vergleiche sie mit der
	 * zur im Lizenzcode auftretenden Version.
	 * 
	 * @param mandant
	 * @return
	 * @throws LizenzException
	 */
	Boolean isMandantLizensiert( Mandant mandant) throws LizenzException;

	/**
	 * Prüft eine bestimmte Lizenz. Dabei ist auch die Mandantenlizenz mitbeteiligt und wird
	 * ebenfalls mitgeprüft.
	 * 
	 * 
	 * @param mandant
	 * @param terms
	 * @return
	 * @throws LizenzException
	 */
	Boolean isFeatureLizensiert( Mandant mandant, LizenzFeature terms) throws LizenzException;

	/**
	 * Lizenzprüfung für KaiDroid.
	 * 
	 * 
	 * @param mandant
	 * @param androidid
	 * @throws LizenzException
	 */
	void checkKaidroidDeviceLicense( Mandant mandant, String androidid) throws LizenzException;

	/**
	 * Lizenzprüfung, ob Inventaranzahl überschritten
	 * 
	 * 
	 * @param mandant
	 * @throws LizenzException
	 */
	void checkInventarAnzahl( Mandant mandant) throws ServiceException;
}
