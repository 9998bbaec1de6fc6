package de.ixnovo.Kai.server.services.serverInfoService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.User;

/**
 * This interface defines a Service to get information about the server
 *
 */
public interface ServerInfoService {

    /**
     * Returns some information about the current instance of KAI
     *
     * @return InstanceInfo
     */
    @Deprecated
    InstanceInfo getServerInfo() throws ServiceException;

    /**
     * Returns some information about the current instance of KAI
     *
     * @param revision = revision of client or null
     * @return InstanceInfo
     */
    @Deprecated
    InstanceInfo getServerInfo2(String revision) throws ServiceException;

    /**
     * Returns some information about the current instance of KAI
     *
     * @return InstanceInfo
     */
    InstanceInfo getServerInfo3(User user, String revision) throws ServiceException;

    /**
     * Get the current protocol log level
     *
     * @return
     */
    Integer getProtokollierungsstufe();

    /**
     * Set the protocol log level
     *
     * @param value
     */
    void setProtokollierungsstufe(Integer value);

    /**
     * Is the Server still initializing?
     *
     * @return
     */
    boolean isInitializing();

    /**
     * Browse the startup log queue
     *
     * @return
     */
    String getStartupLog(Integer token);

    /**
     * Evicts the fixed list of named caches for all mandants.
     */
    void clearAllCaches();

    /**
     * Invalidates every cache known to the cache manager; the mandant only appears in the log
     * output.
     */
    void clearAllCaches(String mandant);

    /**
     * "NOCACHE" is skipped; other names are invalidated completely, not per mandant.
     */
    void clearCache(String mandant, String... cacheNames);

    /**
     * Speichert die globalen Parameter
     *
     * @param instanceInfo
     */
    void updateGlobalParameters(InstanceInfo instanceInfo);

    /**
     * Liest den Infotext
     *
     * @return
     */
    String getInfoText();

    /**
     * Schreibt den Infotext
     *
     * @param user
     * @param infotext
     */
    void setInfotext(User user, String infotext);

    /**
     * Löscht die alten (Old-Kai) Entsprechungen der genannten Caches eines Mandanten
     *
     * @param userid
     * @param mandant
     * @param cacheNames
     */
    void clearOldCache(String userid, String mandant, String... cacheNames);

    /**
     * Übernimmt die globalen Parameter aus der Datenbank bzw. ergänzt sie dort
     */
    void convertGlobalParameters();

    /**
     * Speichert die Einstellungen
     *
     * @param user
     * @param instanceInfo
     */
    void saveSettings(User user, InstanceInfo instanceInfo) throws ServiceException;

}
