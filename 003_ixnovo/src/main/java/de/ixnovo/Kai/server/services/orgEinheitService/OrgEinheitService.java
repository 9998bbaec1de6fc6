package de.ixnovo.Kai.server.services.orgEinheitService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.List;

/**
 * Service for organisational units and their areas (Bereiche), both scoped by a
 * Mandant/Buchungskreis pair. Read results are filtered by the user's OE/BE permission patterns.
 */
public interface OrgEinheitService {

    /**
     * Table keys passed together with UEINH_X to the table service when loading or checking info
     * definitions for organisational units.
     */
    String ORGEINH_X = "ORGEINH-X";
    String UEINH_X = "UEINH-X";

    /**
     * Organisationseinheit mit eindeutiger ID laden
     * @param user
     * @param id
     * @return
     * @throws ServiceException
     */
    OrgEinheit getOrgeinheitById(User user, Long id) throws ServiceException;

    /**
     * Bereich mit eindeutiger ID laden
     * @param user
     * @param id
     * @return
     * @throws ServiceException
     */
    Bereich getBereichById(User user, Long id) throws ServiceException;

    /**
     * Organisationseinheit laden
     * @param user
     * @param buckr
     * @param orgEinheit
     * @return
     * @throws ServiceException
     */
    OrgEinheit getOrgeinheit(User user, Buchungskreis buckr, String orgEinheit) throws ServiceException;

    /**
     * Bereich laden
     * @param user
     * @param buckr
     * @param orgEinheit
     * @param bereich
     * @return
     * @throws ServiceException
     */
    Bereich getBereich(User user, Buchungskreis buckr, String orgEinheit,
                             String bereich) throws ServiceException;

    /**
     * alle Organisationseinheiten laden
     * @param user
     * @param buckr
     * @param extended
     * @return
     * @throws ServiceException
     */
    List<OrgEinheit> getAllOrgeinheiten(User user, Buchungskreis buckr, boolean extended) throws ServiceException;

    /**
     * alle Bereiche laden
     * @param user
     * @param buckr
     * @param extended
     * @return
     * @throws ServiceException
     */
    List<Bereich> getAllBereiche(User user, Buchungskreis buckr, boolean extended) throws ServiceException;

    /**
     * Organisationseinheit speichern
     * @param user
     * @param orgEinheit
     * @return
     * @throws ServiceException
     */
    OrgEinheit saveOrgeinheit(User user, OrgEinheit orgEinheit) throws ServiceException;

    /**
     * Bereich speichern
     * @param user
     * @param bereich
     * @return
     * @throws ServiceException
     */
    Bereich saveBereich(User user, Bereich bereich) throws ServiceException;

    /**
     * Organisationseinheit löschen
     * @param user
     * @param orgEinheit
     * @param includeChildren - auch Bereiche löschen
     * @return
     * @throws ServiceException
     */
    Boolean deleteOrgeinheit(User user, OrgEinheit orgEinheit, boolean includeChildren) throws ServiceException;

    /**
     * Bereich löschen
     * @param user
     * @param bereich
     * @return
     * @throws ServiceException
     */
    Boolean deleteBereich(User user, Bereich bereich) throws ServiceException;

    /**
     * hat Organisationseinheit Bereiche
     * @param user
     * @param orgEinheit
     * @param extended
     * @return
     * @throws ServiceException
     */
    boolean hasBereiche(User user, OrgEinheit orgEinheit, boolean extended) throws ServiceException;

    /**
     * Anzahl der Organisationseinheiten ermitteln
     * @param user
     * @param buckr
     * @return
     * @throws ServiceException
     */
    Integer getOrgeinheitCount(User user, Buchungskreis buckr) throws ServiceException;

    /**
     * True if info definitions exist under the ORGEINH_X or UEINH_X tables for the given
     * Buchungskreis.
     */
    boolean hasOrgeinheitInfoDefs(User user, Buchungskreis buckr) throws ServiceException;

    /**
     * Loads all info entries from the ORGEINH_X and UEINH_X tables for the given Buchungskreis.
     */
    List<Tabelle> getAllOrgeinheitInfos(User user, Buchungskreis buckr, boolean extended) throws ServiceException;

    /**
     * Ist die angegebene Kombination aus Organisationseinheit und Bereich für den Benutzer erlaubt?
     *
     * @param user
     * @param buckr
     * @param orgeinheit
     * @param bereich
     * @return
     * @throws ServiceException
     */
    boolean checkOrgeinheitBereichBerechtigung(User user, @WebCacheParam Buchungskreis buckr, String orgeinheit, String bereich) throws ServiceException;

    /**
     * wie oben; mit throwException wird bei fehlender Berechtigung eine ServiceValidationException
     * geworfen.
     */
    boolean checkOrgeinheitBereichBerechtigung(User user, Buchungskreis buckr, String orgeinheit, String bereich, boolean throwException) throws ServiceException;

    /** Anzahl der Bereiche der Org.-Einheit */
    Integer getBereichCount(User user, Buchungskreis buckr, OrgEinheit orgEinheit) throws ServiceException;

    /**
     * Insert Organisationseinheit
     * @param user
     * @param orgEinheit
     * @return
     * @throws ServiceException
     */
    OrgEinheit insertOrgeinheit(User user, OrgEinheit orgEinheit) throws ServiceException;

    /**
     * Update Organisationseinheit
     * @param user
     * @param orgEinheit
     * @return
     * @throws ServiceException
     */
    OrgEinheit updateOrgeinheit(User user, OrgEinheit orgEinheit) throws ServiceException;

    /**
     * Delete Organisationseinheit
     * @param user
     * @param orgEinheit
     * @throws ServiceException
     */
    void deleteOrgeinheit(User user, OrgEinheit orgEinheit) throws ServiceException;
}
