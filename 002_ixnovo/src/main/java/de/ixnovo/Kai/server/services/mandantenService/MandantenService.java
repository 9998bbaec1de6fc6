package de.ixnovo.Kai.server.services.mandantenService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Sperre;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.ManCopyFlags;

import java.util.EnumSet;
import java.util.List;

/**
 * Service for Mandanten and their Buchungskreise, including copying a Mandant and managing its
 * Sperre and the shared info text. Every call can fail with ServiceException.
 */
public interface MandantenService {
    Mandant getMandantById(final User user, Long id) throws ServiceException;

    Buchungskreis getBuchungskreisById(final User user, Long id) throws ServiceException;

    Mandant getMandant(final User user, final String mandant) throws ServiceException;

    Buchungskreis getBuchungskreis(final User user, final String mandant, final String buckr) throws ServiceException;
    
    List<Mandant> getAllMandanten(final User user, final ManBuckrMode mode) throws ServiceException;

    List<Buchungskreis> getAllBuchungskreise(final User user, final ManBuckrMode mode) throws ServiceException;

    List<Buchungskreis> getAllBuchungskreiseWithParams(final User user, final ManBuckrMode mode) throws ServiceException;

    List<Buchungskreis> getAllBuchungskreisePerMandant(final User user, final Mandant mandant,
            final ManBuckrMode mode) throws ServiceException;

    Mandant insertMandant(final User user, final Mandant mandant) throws ServiceException;

    Mandant updateMandant(final User user, final Mandant mandant) throws ServiceException;

    /**
     * When deleteBuckrs is false, the Buchungskreise of the Mandant are not part of the delete
     * request.
     */
    Mandant deleteMandant(final User user, final Mandant mandant, final boolean deleteBuckrs) throws ServiceException;
    
    Buchungskreis insertBuchungskreis(final User user, final Buchungskreis buckr) throws ServiceException;

    Buchungskreis updateBuchungskreis(final User user, final Buchungskreis buckr) throws ServiceException;

    Buchungskreis deleteBuchungskreis(final User user, final Buchungskreis buckr) throws ServiceException;
    
    /**
     * Returns the Buchungskreis with its parameters filled in; OrgEinheitServiceImpl reads the
     * display names for OrgEinheit and Bereich from this result.
     */
    Buchungskreis getBuchungskreisParams(final User user, final Buchungskreis buckr) throws ServiceException;

    /**
     * The copy flags in copyData choose which kinds of data go from src to dst, and copySperre
     * says whether the Sperre is copied as well.
     */
    Mandant copyMandant(final User user, final Mandant src, final Mandant dst, final boolean copySperre,
            final EnumSet<ManCopyFlags> copyData) throws ServiceException;
    
    Sperre getSperre(final Mandant mandant) throws ServiceException;
    
    /**
     * The locksrc string is passed along when the Mandant is locked for this user.
     */
    Sperre setSperre(final User user, final Mandant mandant, final String locksrc) throws ServiceException;
    
    void releaseSperre(final User user, final Mandant mandant) throws ServiceException;
    
    /**
     * The info text is returned as a Sperre object, so getInfo and setInfo share that type with
     * the lock calls.
     */
    Sperre getInfo() throws ServiceException;

    Sperre setInfo(final User user, final String text) throws ServiceException;
}
