/*
 * Declares the server operations on Mandant and Buchungskreis records: lookups by id or by code,
 * listings filtered by a ManBuckrMode, create-or-update and delete, copying one Mandant into
 * another, and the Sperre lock and info text. Every method except getSperre and getInfo takes the
 * acting User first, and all of them report failures as ServiceException.
 */
package de.ixnovo.Kai.server.services.mandantenService;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Sperre;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.ManCopyFlags;

import java.util.List;

public interface MandantenService {
    Mandant getMandantById(final User user, Long id) throws ServiceException;

    Buchungskreis getBuchungskreisById(final User user, Long id) throws ServiceException;

    /**
     * Looks up a Mandant by its code string rather than its database id; getBuchungskreis below
     * needs both the Mandant code and the Buchungskreis code.
     */
    Mandant getMandant(final User user, final String mandant) throws ServiceException;

    Buchungskreis getBuchungskreis(final User user, final String mandant, final String buckr) throws ServiceException;
    
    /**
     * Each listing method takes a ManBuckrMode, so callers choose the mode per call;
     * getAllBuchungskreisePerMandant additionally narrows the list to one Mandant.
     */
    List<Mandant> getAllMandanten(final User user, final ManBuckrMode mode) throws ServiceException;

    List<Buchungskreis> getAllBuchungskreise(final User user, final ManBuckrMode mode) throws ServiceException;

    List<Buchungskreis> getAllBuchungskreiseWithParams(final User user, final ManBuckrMode mode) throws ServiceException;

    List<Buchungskreis> getAllBuchungskreisePerMandant(final User user, final Mandant mandant,
            final ManBuckrMode mode) throws ServiceException;

    /**
     * Takes an already loaded Buchungskreis and returns it with its parameters;
     * OrgEinheitServiceImpl calls it after getBuchungskreis to read the configured labels for its
     * error texts.
     */
    Buchungskreis getBuchungskreisParams(final User user, final Buchungskreis buckr) throws ServiceException;

    /** Legt den Mandanten an (ohne id) oder ändert ihn */
    Mandant saveMandant(final User user, final Mandant mandant) throws ServiceException;

    /**
     * Löscht den Mandanten mit allen Daten; preserveAdminPermissions behält Benutzer und
     * Berechtigungen des angemeldeten Benutzers, logout meldet die Benutzer des Mandanten ab.
     */
    Boolean deleteMandant(final User user, final Mandant mandant, final boolean preserveAdminPermissions,
            final boolean logout, final ProgressListener listener) throws ServiceException;

    /** wie oben, ohne Fortschrittsanzeige */
    Boolean deleteMandant(final User user, final Mandant mandant, final boolean preserveAdminPermissions,
            final boolean logout) throws ServiceException;

    /** Legt den Buchungskreis an (ohne id) oder ändert ihn */
    Buchungskreis saveBuchungskreis(final User user, final Buchungskreis buckr) throws ServiceException;

    Boolean deleteBuchungskreis(final User user, final Buchungskreis buckr) throws ServiceException;

    Mandant copyMandant(final User user, final Mandant sourceMandant, final Mandant targetMandant,
            final boolean deleteAnlbuVerbindung, final ManCopyFlags[] copyFlags, final ProgressListener listener) throws ServiceException;

    Mandant setSperre(final User user, final Mandant mandant, final String locksrc) throws ServiceException;

    Integer getMandantCount(final User user, final Mandant mandant) throws ServiceException;

    Sperre getSperre(final Mandant mandant) throws ServiceException;

    void releaseSperre(final User user, final Mandant mandant) throws ServiceException;

    /**
     * getInfo and setInfo both work on a Sperre value; only setInfo requires a User.
     */
    Sperre getInfo() throws ServiceException;

    Sperre setInfo(final User user, final String text) throws ServiceException;
}
