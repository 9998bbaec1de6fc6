/*
 * Declares the read, save, delete and count operations for a three-level location hierarchy within
 * a Buchungskreis. A Standort2 is addressed by its Standort1 name plus its own, and a Standort3 by
 * all three names. Every method takes the calling User and may throw ServiceException. Deletes on
 * the first two levels take an includeChildren flag; the third level has none.
 */
package de.ixnovo.Kai.server.services.standortService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

public interface StandortService {
    /**
     * The three keys are passed together to the table service when checking for or listing
     * location info definitions and info tables.
     */
    String GEB_X = "GEB-X";
    String ETA_X = "ETA-X";
    String RAU_X = "RAU-X";

    /**
     * Lookups by the numeric id alone; the user does not enter the query in the implementation.
     */
    Standort1 getStandort1ById(User user, Long id) throws ServiceException;
    Standort2 getStandort2ById(User user, Long id) throws ServiceException;
    Standort3 getStandort3ById(User user, Long id) throws ServiceException;

    /**
     * Name lookups pair the Mandant and Buckr of the Buchungskreis with one name per level, down
     * to the level wanted.
     */
    Standort1 getStandort1(User user, Buchungskreis buckr, String standort1) throws ServiceException;
    Standort2 getStandort2(User user, Buchungskreis buckr, String standort1, String standort2) throws ServiceException;
    Standort3 getStandort3(User user, Buchungskreis buckr, String standort1, String standort2, String standort3) throws ServiceException;

    /**
     * The extended flag is handed on unchanged to the underlying listing.
     */
    List<Standort1> getAllStandorte1(User user, Buchungskreis buckr, boolean extended) throws ServiceException;
    List<Standort2> getAllStandorte2(User user, Buchungskreis buckr, boolean extended) throws ServiceException;
    List<Standort3> getAllStandorte3(User user, Buchungskreis buckr, boolean extended) throws ServiceException;

    /**
     * A passed object without an id is written as a new record; one with an id is updated. The
     * stored state is returned.
     */
    Standort1 saveStandort1(User user, Standort1 standort1) throws ServiceException;
    Standort2 saveStandort2(User user, Standort2 standort2) throws ServiceException;
    Standort3 saveStandort3(User user, Standort3 standort3) throws ServiceException;

    /**
     * Returns true on success; a failure arrives as a ServiceException, never as false.
     */
    Boolean deleteStandort1(User user, Standort1 standort1, boolean includeChildren) throws ServiceException;
    Boolean deleteStandort2(User user, Standort2 standort2, boolean includeChildren) throws ServiceException;
    Boolean deleteStandort3(User user, Standort3 standort3) throws ServiceException;

    /**
     * True when at least one entry of the next level exists under the given parent.
     */
    Boolean hasStandorte2(User user, Standort1 standort1, boolean extended) throws ServiceException;
    Boolean hasStandorte3(User user, Standort2 standort2, boolean extended) throws ServiceException;

    /**
     * Counts across all three levels in one query.
     */
    Integer getStandortCount(User user, Buchungskreis buckr) throws ServiceException;

    /** Anzahl aller Standorte des Buchungskreises (wie getStandortCount) */
    Integer getStandorteCount(User user, Buchungskreis buckr) throws ServiceException;

    Integer getStandort1Count(User user, Buchungskreis buckr) throws ServiceException;

    /** Anzahl der Standorte 2 unter dem Standort 1 */
    Integer getStandort2Count(User user, Buchungskreis buckr, Standort1 standort1) throws ServiceException;

    /** Anzahl der Standorte 3 unter dem Standort 2 */
    Integer getStandort3Count(User user, Buchungskreis buckr, Standort2 standort2) throws ServiceException;

    /**
     * Both methods look at the info tables of all three levels at once.
     */
    Boolean hasStandortInfoDefs(User user, Buchungskreis buckr) throws ServiceException;
    List<Tabelle> getAllStandortInfos(User user, Buchungskreis buckr, boolean extended) throws ServiceException;
}
