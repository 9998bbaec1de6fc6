/*
 * Builds the server description that clients ask for and refuses clients whose build revision is
 * older than a configured minimum. It also reads and changes the protocol log level, reports
 * startup status, clears Spring caches and asks for old per-mandant caches to be cleared. It keeps
 * the global settings as JSON in the globalparams column of btfsystem. Settings pass from that
 * JSON through loadGlobalParameters and extractGlobalParameters into a Properties object, are
 * changed, written back as JSON, and then copied into B2Parameter. getServerInfo3 reads only
 * B2Parameter, so stored settings reach clients only after one of the write or convert methods has
 * copied them there.
 */
package de.ixnovo.Kai.server.services.serverInfoService;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.annotations.OldCacheEvict;
import de.ixnovo.Kai.shared.exception.VersionMismatchException;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.spring.PojoHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link ServerInfoService}
 */
@Service
@Primary
public class ServerInfoServiceImpl extends AbstractKaiServiceImpl implements ServerInfoService {
    /**
     * Read once when the class loads, with "r17936" as the default. Revisions are compared as
     * strings, character by character. This matches numeric order only when both revisions have
     * the same number of digits: "r17000" sorts before "r17936" and is rejected.
     */
    private static final String lastCompatibleClientVersion = B2Parameter.getInstance().get("lastCompatibleClientVersion", "r17936");

    /**
     * May be null, which is why both cache-clearing methods check it before use.
     */
    @Autowired
    private CacheManager cacheManager;

    @Override
    public InstanceInfo getServerInfo() throws ServiceException {
        // This oldest entry point always throws, so clients that still call it only receive the
        // message naming the minimum version.
        throw new DatabaseException("Die Version des Clients ist zu alt.\nEs ist mindestens die Version " + lastCompatibleClientVersion + " erforderlich.");
    }

    @Override
    public InstanceInfo getServerInfo2(String revision) throws ServiceException {
        // Passing no user makes isAdmin false, so the working directory, log, dump and download
        // directories and the database name stay unset.
        return getServerInfo3(null, revision);
    }

    @Override
    public InstanceInfo getServerInfo3(User user, String revision) throws ServiceException {
        // Only global admins receive the filesystem paths and the database name set in the two
        // isAdmin blocks below.
        boolean isAdmin = user == null ? false : serviceProvider.getBerechtigungsService().isGlobalAdmin(user);

        InstanceInfo result = new InstanceInfo();
        result.setVersion("02.03");
        result.setRevision(Methods.getRevision());
        result.setCharSetName(Charset.defaultCharset().displayName());
        result.setJavaVersion(B2Parameter.getInstance().get("java.vendor") + " - " + B2Parameter.getInstance().get("java.version"));
        if (isAdmin) {
            // new File(".") made absolute ends in "/.", so its parent is the working directory
            // itself: "/opt/app/." gives "/opt/app".
            File file = new File(".").getAbsoluteFile().getParentFile();
            result.setWorkingDirectory(file.getAbsolutePath());
            result.setLogDir(B2Parameter.getInstance().get("LogDir", "../logs"));
            result.setDumpDir(B2Parameter.getInstance().get("DumpDir", "../dump"));
            result.setDownloadDir(B2Parameter.getInstance().get("Download", "../download"));
        }
        result.setProfile(B2Parameter.getInstance().get("spring.profiles.active", ""));
        result.setConnection(B2Parameter.getInstance().get("server.servlet.contextPath", ""));
        result.setWindowTitleExt(B2Parameter.getInstance().get("WindowTitle", ""));
        result.setFreeMemory(Runtime.getRuntime().freeMemory());
        result.setTotalMemory(Runtime.getRuntime().totalMemory());
        result.setMaxMemory(Runtime.getRuntime().maxMemory());
        // Flags are true only for the text "true" in any case; any other value, such as "yes" or
        // "1", gives false.
        result.setSingleSignOn(B2Parameter.getInstance().get("singleSignOn", "false").equalsIgnoreCase("true"));
        result.setMandantAdminDeletesInventar(B2Parameter.getInstance().get("MandantAdminDeletesInventar", "true").equalsIgnoreCase("true"));
        // Integer.valueOf throws NumberFormatException for a non-numeric setting, which aborts the
        // whole call.
        result.setPwdMinLen(Integer.valueOf(B2Parameter.getInstance().get("PwdMinLen", "6")));
        result.setPwdStrong(B2Parameter.getInstance().get("PwdStrong", "false").equalsIgnoreCase("true"));
        result.setPwdExpire(Integer.valueOf(B2Parameter.getInstance().get("PwdExpire", "180")));
        result.setMaxFaultLogin(Integer.valueOf(B2Parameter.getInstance().get("MaxFaultLogin", "3")));
        result.setLdapEnabled(B2Parameter.getInstance().get("LDAPEnabled", "false").equalsIgnoreCase("true"));
        result.setJnlpEnabled(B2Parameter.getInstance().get("JNLPEnabled", "false").equalsIgnoreCase("true"));
        result.setInventurLoeschenMoeglich(B2Parameter.getInstance().get("InventurLoeschenMoeglich", "false").equalsIgnoreCase("true"));
        result.setFotos(B2Parameter.getInstance().get("fotos.enabled", "true").equalsIgnoreCase("true"));
        result.setFotoMaxSize(Integer.valueOf(B2Parameter.getInstance().get("fotos.max-size", "100")));
        result.setHideTimes(B2Parameter.getInstance().get("hideTimes", "false").equalsIgnoreCase("true"));
        if (isAdmin) {
            // The text is cut at the first "&password=", matched without regard to case, so
            // "drv:db?user=a&Password=b" is returned as "drv:db?user=a".
            String databaseName = getSqlBean().getDbClass() + ":" + getSqlBean().getDbName();
            int idx = databaseName.toLowerCase().indexOf("&password=");
            if (idx != -1) {
                databaseName = databaseName.substring(0, idx);
            }
            result.setDatabaseName(databaseName);
        }

        try {
            // Only the first row is read. If there is no row, dbVersion stays unset. SQL and parse
            // errors are logged and the result is still returned.
            ResultSet rs = getSql().executeQuery("select dbversion, globalparams, infotext from btfsystem", null);
            try {
                if (rs.next()) {
                    result.setDbVersion(rs.getInt("dbversion"));
                }
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            B2Protocol.getInstance().error(e);
        }

        // Wenn der Client-Build älter ist als x soll die Anmeldung verhindert werden.
        if (revision != null && revision.startsWith("r") && lastCompatibleClientVersion.compareTo(revision) > 0) {
            // The check runs only for a non-null revision that starts with "r", and only after the
            // info has been built. An outdated client therefore gets this exception instead of the
            // result.
            throw new VersionMismatchException("Die Version des Clients (" + revision + ") ist zu alt.\nEs ist mindestens die Version " + lastCompatibleClientVersion + " erforderlich.");
        }
        return result;
    }

    @Override
    public Integer getProtokollierungsstufe() {
        return B2Protocol.getLogLevel();
    }

    @Override
    public void setProtokollierungsstufe(Integer value) {
        // The log is flushed right after the level change, so pending output is written at once.
        B2Protocol.setLogLevel(value);
        B2Protocol.getInstance().flushLog();
    }

    @Override
    public boolean isInitializing() {
        return StartupLogger.getInstance().isActive();
    }

    @Override
    public String getStartupLog(Integer token) {
        // The token is passed unchanged to StartupLogger, which decides which part of the startup
        // log to return.
        return StartupLogger.getInstance().get(token);
    }

    /**
     * Spring evicts all entries of the listed caches after this method returns, and only when the
     * call goes through the Spring proxy. A call from inside this class skips the eviction, and
     * the body itself only logs.
     */
    @Override
    @CacheEvict(cacheNames = {"ABIBEREICH", "ABISTAMM", "ANLAGENTABLEAU", "BENUTZER", "BERECHTIGUNGEN", "CONNECTION", "DOCUMENTTEMPLATES", "ETIKETTEN", "FREIFELDDEF", "GANGLISTE", "INVENTAR", "LIZENZ", "MANDANTEN", "MENGENEINHEITEN", "MUSTER", "ORGEINHEITEN", "RAUMLISTE", "RUBRIKEN", "STANDORTE", "SUCHKRITERIEN", "STAPEL", "TABELLEN", "TYPEN", "WARTUNGSPAKETE", "ZAEHLLISTE"}, allEntries = true)
    @OldCacheEvict
    public void clearAllCaches() {
        B2Protocol.getInstance().severe("Clear All Caches!");
    }

    @Override
    public void clearAllCaches(String mandant) {
        // Each cache known to the manager is passed to clearCache. The mandant appears only in the
        // log text, so whole caches are cleared, not just that mandant's entries.
        if (cacheManager != null) {
            B2Protocol.getInstance().info("Clear All Caches!");
            cacheManager.getCacheNames().forEach(s -> clearCache(mandant, s));
        } else {
            B2Protocol.getInstance().info("CacheManager not initialized.");
        }
    }

    @Override
    public void clearCache(String mandant, String... cacheNames) {
        if (cacheManager != null) {
            for (String cacheName : cacheNames) {
                // The cache name "NOCACHE" is skipped.
                if (!"NOCACHE".equals(cacheName)) {
                    B2Protocol.getInstance().info("Clear Cache " + mandant + "/" + cacheName);
                    Cache cache = cacheManager.getCache(cacheName);
                    // Spring's Cache.invalidate returns false when the cache held no entries, so
                    // both an unknown name and an empty cache are logged as severe.
                    if (cache == null || !cache.invalidate())
                        B2Protocol.getInstance().severe("Clear Cache " + mandant + "/" + cacheName + " => nothing cached!!");
                }
            }
        } else {
            B2Protocol.getInstance().info("CacheManager not initialized.");
        }
    }

    /**
     * Returns null for a null or empty string, or when the JSON does not deserialize to
     * Properties. Callers replace null with empty Properties.
     */
    private Properties extractGlobalParameters(String gp) {
        Properties result = null;
        if (gp != null && !gp.isEmpty()) {
            Object o = PojoHelper.deserializeJSON2Object(Properties.class, gp);
            if (o instanceof Properties)
                result = (Properties) o;
        }
        return result;
    }

    /**
     * Alten Mandanten-Cache löschen
     *
     * @param mandant    Mandant
     * @param cacheNames Namen der Caches, deren alte Entsprechungen gelöscht werden
     */
    @Override
    public void clearOldCache(String userid, String mandant, String... cacheNames) {
        // Every key of MANDANTEN_CACHE_NAMES whose value equals one of the given names is
        // collected. The LinkedHashSet drops duplicates and keeps their first-seen order, so two
        // input names that map to the same old key produce only one request.
        Set<String> oldCacheNames = new LinkedHashSet<>();
        for (String cacheName : cacheNames) {
            Application.MANDANTEN_CACHE_NAMES.entrySet().forEach(e -> {
                if (e.getValue().equals(cacheName))
                    oldCacheNames.add(e.getKey());
            });
        }
        oldCacheNames.forEach(cacheName -> {
            // Each old name gets its own cache-version request with the mandant in the primary key
            // and the name under "CACHENAME". A failing request is only logged, so the remaining
            // names are still sent.
            B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getCacheVersionReq);
            B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
            ((DtaMandantPKey) req.pKey).mandant.fromExternalString(mandant);
            B2DataElementStringItem cacheNameItem = new B2DataElementStringItem(255);
            cacheNameItem.fromExternalString(cacheName);
            req.pKey.registerItem("CACHENAME", cacheNameItem);

            try {
                anfragen3(userid, "CACHE", "INCO", req, resp);
            } catch (ServiceException e) {
                B2Protocol.getInstance().error(e);
            }
        });
    }

    /**
     * Never returns null. When there is no row, the query fails, or the JSON cannot be read, it
     * returns empty Properties.
     */
    private Properties loadGlobalParameters() {
        Properties result = null;
        try {
            ResultSet rs = getSql().executeQuery("select globalparams from btfsystem", null);
            try {
                if (rs.next())
                    result = extractGlobalParameters(rs.getString("globalparams"));
            } finally {
                getSql().close(rs);
            }
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }
        return result != null ? result : new Properties();
    }

    @Override
    public void updateGlobalParameters(InstanceInfo instanceInfo) {
        // Loads the stored settings, replaces three keys and writes the JSON back. The update has
        // no WHERE clause, so every btfsystem row gets the same value. B2Parameter is updated even
        // when the write fails, because that error is only logged.
        Properties params = loadGlobalParameters();
        params.setProperty("fotos.enabled", instanceInfo.isFotos() ? "true" : "false");
        params.setProperty("fotos.max-size", "" + instanceInfo.getFotoMaxSize());
        params.setProperty("hideTimes", instanceInfo.isHideTimes() ? "true" : "false");
        try {
            getSql().executeUpdate("update btfsystem set globalparams=?", new Object[]{PojoHelper.serializeObject2JSON(params)});
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }

        B2Parameter.getInstance().setProperty("fotos.enabled", Boolean.toString(instanceInfo.isFotos()));
        B2Parameter.getInstance().setProperty("fotos.max-size", Long.toString(instanceInfo.getFotoMaxSize()));
        B2Parameter.getInstance().setProperty("hideTimes", Boolean.toString(instanceInfo.isHideTimes()));
    }

    @Override
    public void convertGlobalParameters() {
        try {
            ResultSet rs = getSql().executeQuery("select globalparams from btfsystem", null);
            try {
                if (rs.next()) {
                    Properties params;
                    Map<String, String> props = new HashMap<>();
                    // PwdStrong no | yes
                    props.put("PwdStrong", "false");
                    // PwdExpire number of days
                    props.put("PwdExpire", "180");
                    // PwdMinLen min length of password
                    props.put("PwdMinLen", "6");
                    // MaxFaultLogin
                    props.put("MaxFaultLogin", "3");
                    // Indicator if user is allowed to use fotos
                    props.put("fotos.enabled", "false");
                    // Indicator if user is allowed to enable "Hinzufügen/Änderungsdatum anzeigen"
                    props.put("hideTimes", "false");
                    // Maximum size of fotos in kb
                    props.put("fotos.max-size", "100");
                    // The defaults for fotos.enabled and MandantAdminDeletesInventar here are
                    // "false", while getServerInfo3 falls back to "true". After this method runs,
                    // the stored or configured value is used instead of either default.
                    props.put("MandantAdminDeletesInventar", "false");
                    props.put("InventurLoeschenMoeglich", "false");
                    props.put("WindowTitle", "");
                    props.put("JNLPEnabled", "false");
                    params = extractGlobalParameters(rs.getString("globalparams"));
                    if (params == null)
                        params = new Properties();

                    for (Map.Entry<String, String> entry : props.entrySet()) {
                        if (!params.containsKey(entry.getKey()))
                            params.setProperty(entry.getKey(), B2Parameter.getInstance().get(entry.getKey(), entry.getValue()));
                        else
                            B2Parameter.getInstance().setProperty(entry.getKey(), params.get(entry.getKey()));
                    }

                    // singleSignOn is forced to "false" in both the stored JSON and B2Parameter,
                    // whatever value either held before.
                    params.setProperty("singleSignOn", "false");
                    B2Parameter.getInstance().setProperty("singleSignOn", "false");

                    // The update runs before the finally block closes the result set. Any
                    // exception skips it and is only logged.
                    getSql().executeUpdate("update btfsystem set globalparams=?", new Object[]{PojoHelper.serializeObject2JSON(params)});
                }
            } finally {
                getSql().close(rs);
            }
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }
    }

    @Override
    public String getInfoText() {
        try {
            // Returns the first row's text, or null when there is no row or the query fails. The
            // return inside the try still closes the result set in the finally block.
            ResultSet rs = getSql().executeQuery("select infotext from btfsystem", null);
            try {
                if (rs.next()) {
                    return rs.getString("infotext");
                }
            } finally {
                getSql().close(rs);
            }
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }
        return null;
    }

    @Override
    public void setInfotext(User user, String infotext) {
        // Blank text is stored as NULL, so getInfoText afterwards returns null rather than
        // whitespace.
        if (infotext != null && infotext.isBlank()) infotext = null;
        try {
            getSql().executeUpdate("update btfsystem set infotext=?", new Object[]{infotext});
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }
    }

    @Override
    public void saveSettings(User user, InstanceInfo instanceInfo) throws ServiceException {
        // Non-admins can change only fotos, hideTimes and JNLPEnabled. The password, delete and
        // window-title keys keep their stored values unless the user is a global admin.
        // Properties.setProperty throws NullPointerException for a null value, so
        // getWindowTitleExt must not return null for an admin.
        Properties params = loadGlobalParameters();
        boolean isAdmin = user == null ? false : serviceProvider.getBerechtigungsService().isGlobalAdmin(user);
        if (isAdmin) {
            params.setProperty("PwdStrong", instanceInfo.isPwdStrong() ? "true" : "false");
            params.setProperty("PwdExpire", "" + instanceInfo.getPwdExpire());
            params.setProperty("PwdMinLen", "" + instanceInfo.getPwdMinLen());
            params.setProperty("MaxFaultLogin", "" + instanceInfo.getMaxFaultLogin());
            params.setProperty("MandantAdminDeletesInventar", instanceInfo.isMandantAdminDeletesInventar() ? "true" : "false");
            params.setProperty("InventurLoeschenMoeglich", instanceInfo.isInventurLoeschenMoeglich() ? "true" : "false");
            params.setProperty("WindowTitle", instanceInfo.getWindowTitleExt());
        }
        params.setProperty("fotos.enabled", instanceInfo.isFotos() ? "true" : "false");
        params.setProperty("fotos.max-size", "" + instanceInfo.getFotoMaxSize());
        params.setProperty("hideTimes", instanceInfo.isHideTimes() ? "true" : "false");
        params.setProperty("JNLPEnabled", instanceInfo.isJnlpEnabled() ? "true" : "false");
        try {
            getSql().executeUpdate("update btfsystem set globalparams=?", new Object[]{PojoHelper.serializeObject2JSON(params)});
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }

        // B2Parameter is updated after the database write, whether or not that write succeeded. It
        // follows the same admin split as the stored JSON.
        if (isAdmin) {
            B2Parameter.getInstance().setProperty("PwdStrong", instanceInfo.isPwdStrong() ? "true" : "false");
            B2Parameter.getInstance().setProperty("PwdExpire", "" + instanceInfo.getPwdExpire());
            B2Parameter.getInstance().setProperty("PwdMinLen", "" + instanceInfo.getPwdMinLen());
            B2Parameter.getInstance().setProperty("MaxFaultLogin", "" + instanceInfo.getMaxFaultLogin());
        }
        B2Parameter.getInstance().setProperty("fotos.enabled", Boolean.toString(instanceInfo.isFotos()));
        B2Parameter.getInstance().setProperty("fotos.max-size", Long.toString(instanceInfo.getFotoMaxSize()));
        B2Parameter.getInstance().setProperty("hideTimes", Boolean.toString(instanceInfo.isHideTimes()));
        B2Parameter.getInstance().setProperty("JNLPEnabled", Boolean.toString(instanceInfo.isJnlpEnabled()));
        if (isAdmin) {
            B2Parameter.getInstance().setProperty("MandantAdminDeletesInventar", instanceInfo.isMandantAdminDeletesInventar() ? "true" : "false");
            B2Parameter.getInstance().setProperty("InventurLoeschenMoeglich", instanceInfo.isInventurLoeschenMoeglich() ? "true" : "false");
            B2Parameter.getInstance().setProperty("WindowTitle", instanceInfo.getWindowTitleExt());
        }
   }
}
