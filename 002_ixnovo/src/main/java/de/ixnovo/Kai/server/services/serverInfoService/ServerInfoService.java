/*
 * Contract for instance information, logging level, startup status and cache clearing on the
 * server. The two older info methods are deprecated in favour of getServerInfo3, which also takes
 * the calling user.
 */
package de.ixnovo.Kai.server.services.serverInfoService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.User;

import java.util.logging.Level;

public interface ServerInfoService {
    @Deprecated
    InstanceInfo getServerInfo() throws ServiceException;
    @Deprecated
    InstanceInfo getServerInfo2(String revision) throws ServiceException;
    InstanceInfo getServerInfo3(User user, String revision) throws ServiceException;
    Level getProtokollierungsstufe();
    void setProtokollierungsstufe(Level value);
    boolean isInitializing();
    String getStartupLog(Integer token);
    void clearAllCaches();
    void clearAllCaches(String mandant);
    void clearCache(String mandant, String cacheName);
    void updateGlobalParameters(InstanceInfo instanceInfo);
}
