/*
 * Contract for a three-level Standort hierarchy in which Standort2 entries belong to a Standort1
 * and Standort3 entries to a Standort2, plus the info tables attached to these levels. Each level
 * has lookup by id, listing per Buchungskreis, saving and deleting. Further methods check whether
 * a parent has child entries and reach the info definitions and tables for all three levels.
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
     * Table keys for the info tables of the three levels, passed together to the table service by
     * the implementation.
     */
    String GEB_X = "GEB-X";
    String ETA_X = "ETA-X";
    String RAU_X = "RAU-X";

    Standort1 getStandort1ById(User user, Long id) throws ServiceException;

    Standort2 getStandort2ById(User user, Long id) throws ServiceException;

    Standort3 getStandort3ById(User user, Long id) throws ServiceException;

    List<Standort1> getAllStandorte1(User user, Buchungskreis buckr, boolean extended) throws ServiceException;

    List<Standort2> getAllStandorte2(User user, Buchungskreis buckr, boolean extended) throws ServiceException;

    List<Standort3> getAllStandorte3(User user, Buchungskreis buckr, boolean extended) throws ServiceException;

    Standort1 saveStandort1(User user, Standort1 standort1) throws ServiceException;

    Standort2 saveStandort2(User user, Standort2 standort2) throws ServiceException;

    Standort3 saveStandort3(User user, Standort3 standort3) throws ServiceException;

    /**
     * includeChildren selects a different delete operation in the implementation; level 3 has no
     * such flag.
     */
    void deleteStandort1(User user, Standort1 standort1, boolean includeChildren) throws ServiceException;

    void deleteStandort2(User user, Standort2 standort2, boolean includeChildren) throws ServiceException;

    void deleteStandort3(User user, Standort3 standort3) throws ServiceException;

    boolean hasStandorte2(User user, Standort1 standort1, boolean extended) throws ServiceException;

    boolean hasStandorte3(User user, Standort2 standort2, boolean extended) throws ServiceException;

    boolean hasStandortInfoDefs(User user, Buchungskreis buckr) throws ServiceException;

    List<Tabelle> getAllStandortInfos(User user, Buchungskreis buckr, boolean extended) throws ServiceException;
}
