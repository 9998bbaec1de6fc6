/*
 * Declares operations on OrgEinheit records and the Bereiche attached to them within a
 * Buchungskreis: lookups, listings, saves, deletes and a check for existing Bereiche. Two
 * deleteOrgeinheit overloads exist, one taking a flag, alongside separate insertOrgeinheit and
 * updateOrgeinheit.
 */
package de.ixnovo.Kai.server.services.orgEinheitService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

public interface OrgEinheitService {
    OrgEinheit getOrgeinheitById(final User user, Long id) throws ServiceException;
    
    Bereich getBereichById(final User user, Long id) throws ServiceException;

    List<OrgEinheit> getAllOrgeinheiten(final User user, final Buchungskreis buckr, final boolean total) throws ServiceException;

    List<Bereich> getAllBereiche(final User user, final Buchungskreis buckr, final boolean total) throws ServiceException;

    OrgEinheit saveOrgeinheit(final User user, final OrgEinheit orgEinheit) throws ServiceException;

    Bereich saveBereich(final User user, final Bereich bereich) throws ServiceException;

    /**
     * In OrgEinheitServiceImpl, a true flag sends ADEL instead of IDEL.
     */
    void deleteOrgeinheit(final User user, final OrgEinheit orgEinheit, final boolean deleteBereiche) throws ServiceException;
    
    void deleteBereich(final User user, final Bereich bereich) throws ServiceException;

    boolean hasBereiche(final User user, final OrgEinheit orgEinheit, final boolean quick) throws ServiceException;
    
    /**
     * Unlike saveOrgeinheit, the insert, update and two-argument delete validate the record and
     * write through SQLHelper in OrgEinheitServiceImpl.
     */
    OrgEinheit insertOrgeinheit(final User user, final OrgEinheit orgEinheit) throws ServiceException;

    OrgEinheit updateOrgeinheit(final User user, final OrgEinheit orgEinheit) throws ServiceException;

    void deleteOrgeinheit(final User user, final OrgEinheit orgEinheit) throws ServiceException;
}
