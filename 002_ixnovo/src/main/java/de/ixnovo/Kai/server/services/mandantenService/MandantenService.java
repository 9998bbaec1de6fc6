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

/**
 * Service for Mandanten and their Buchungskreise, including copying and deleting a Mandant and
 * managing its Sperre. Every call can fail with ServiceException.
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

    /** Sperrt den Mandanten mit dem Sperrtext bzw. gibt ihn frei (Sperrtext leer) */
    Mandant setSperre(final User user, final Mandant mandant, final String sperrText) throws ServiceException;

    Integer getMandantCount(final User user, final Mandant mandant) throws ServiceException;

    /** Sperre des Mandanten (sperrender Benutzer und Text) oder null */
    Sperre getSperre(final Mandant mandant) throws ServiceException;

    /** Gibt den gesperrten Mandanten frei */
    void releaseSperre(final User user, final Mandant mandant) throws ServiceException;

    /** Benutzerinformation für alle (Mandant leer) oder null */
    Sperre getInfo() throws ServiceException;

    /** Setzt die Benutzerinformation; ein leerer Text löscht sie (Ergebnis null) */
    Sperre setInfo(final User user, final String text) throws ServiceException;
}
