/*
 * Declares lookup, listing, counting, save and delete operations for MengenEinheit records scoped
 * to a Buchungskreis, each taking the acting User and reporting failures as ServiceException.
 */
package de.ixnovo.Kai.server.services.mengenEinheitService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

public interface MengenEinheitService {
    MengenEinheit getMengeneinheitById(final User user, Long id) throws ServiceException;
    
    /**
     * The total flag is handed unchanged to the inherited getAllPojos in MengenEinheitServiceImpl.
     */
    List<MengenEinheit> getAllMengeneinheiten(final User user, final Buchungskreis buckr, final boolean total) throws ServiceException;

    MengenEinheit saveMengenEinheit(final User user, final MengenEinheit mengenEinheit) throws ServiceException;
    
    void deleteMengenEinheit(final User user, final MengenEinheit mengenEinheit) throws ServiceException;

    /**
     * Mengeneinheit des Buchungskreises (sonst die aus 0000) oder null
     */
    MengenEinheit getMengeneinheit(final User user, final Buchungskreis buckr, final String einheit) throws ServiceException;

    /**
     * Counts the MengenEinheit rows of the given Buchungskreis.
     */
    Integer getMengenEinheitCount(final User user, final Buchungskreis buckr) throws ServiceException;
}
