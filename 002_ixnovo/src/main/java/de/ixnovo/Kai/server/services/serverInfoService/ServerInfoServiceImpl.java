/*
 * Answers client requests for instance details, enforces a minimum client revision, and manages
 * the log level, the startup log and the caches. getServerInfo3 does the real work: it fills an
 * InstanceInfo from configuration, the JVM and the btfsystem table, adds paths and the database
 * name only for global admins, and rejects clients below the minimum revision. Global parameters
 * are stored serialized in btfsystem.globalparams, and extractGlobalParameters turns them into
 * Properties for both the read path and updateGlobalParameters.
 */
package de.ixnovo.Kai.server.services.serverInfoService;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.shared.exception.VersionMismatchException;
import de.ixnovo.spring.PojoHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Properties;
import java.util.logging.Level;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class ServerInfoServiceImpl extends AbstractKaiServiceImpl implements ServerInfoService {
    /**
     * Read once at class load, with r17936 as the default; later changes to the parameter do not
     * reach this field.
     */
    private static final String lastCompatibleClientVersion = B2Parameter.getInstance().get("lastCompatibleClientVersion", "r17936");

    @Autowired
    private CacheManager kaiCacheManager;

    public ServerInfoServiceImpl() {
    }

    @Override
    public InstanceInfo getServerInfo() throws ServiceException {
        // Always throws, so clients still calling the oldest method get the minimum-version
        // message instead of data.
        throw new DatabaseException("Die Version des Clients ist zu alt.\nEs ist mindestens die Version " + lastCompatibleClientVersion + " erforderlich.");
    }

    @Override
    public InstanceInfo getServerInfo2(String revision) throws ServiceException {
        // A null user makes isAdmin false, so the admin-only fields stay unset.
        return getServerInfo3(null, revision);
    }

    @Override
    public InstanceInfo getServerInfo3(User user, String revision) throws ServiceException {
        boolean isAdmin = user != null && getServiceProvider().getBerechtigungsService().isGlobalAdmin(user);

        InstanceInfo result = new InstanceInfo();
        result.setVersion("02.03");
        result.setRevision(Methods.getRevision());
        result.setCharSetName(Charset.defaultCharset().displayName());
        result.setJavaVersion(B2Parameter.getInstance().get("java.vendor") + " - " + B2Parameter.getInstance().get("java.version"));
        if (isAdmin) {
            // The absolute form of "." ends in "/.", so its parent is the current directory
            // itself: "/srv/kai/." yields "/srv/kai".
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
        // Each flag is true only when its parameter equals "true" ignoring case, and any other
        // text gives false. MandantAdminDeletesInventar and CloseOnVersionMismatch default to
        // true, the other flags to false.
        result.setSingleSignOn(B2Parameter.getInstance().get("singleSignOn", "false").equalsIgnoreCase("true"));
        result.setHideTimes(B2Parameter.getInstance().get("hideTimes", "false").equalsIgnoreCase("true"));
        result.setMandantAdminDeletesInventar(B2Parameter.getInstance().get("MandantAdminDeletesInventar", "true").equalsIgnoreCase("true"));
        result.setShowServerInfo(B2Parameter.getInstance().get("showServerInfo", "false").equalsIgnoreCase("true"));
        result.setDemo(B2Parameter.getInstance().get("isDemo", "false").equalsIgnoreCase("true"));
        result.setCloseOnVersionMismatch(B2Parameter.getInstance().get("CloseOnVersionMismatch", "true").equalsIgnoreCase("true"));
        if (isAdmin) {
            String databaseName = ((KaiSQLBean) getSqlBean()).getDbClass() + ":" + ((KaiSQLBean) getSqlBean()).getDbName();
            int idx;
            // The text from "&password=" onward, found ignoring case, is cut off:
            // "cls:kai&user=u&Password=p" becomes "cls:kai&user=u".
            if ((idx = databaseName.toLowerCase().indexOf("&password=")) != -1) {
                databaseName = databaseName.substring(0, idx);
            }
            result.setDatabaseName(databaseName);
        }

        // Only the first btfsystem row is read, and the result set is closed in finally. With no
        // row, or after an SQL or parse error, dbVersion stays unset and the error is logged. The
        // photo fallback below then applies: photos enabled, maximum size 100.
        Properties params = null;
        try {
            ResultSet rs = ((KaiSQLBean) getSqlBean()).get().executeQuery("select dbversion, globalparams from btfsystem", null);
            try {
                if (rs.next()) {
                    result.setDbVersion(rs.getInt("dbversion"));
                    params = extractGlobalParameters(rs.getString("globalparams"));
                }
            } finally {
                ((KaiSQLBean) getSqlBean()).get().close(rs);
            }
        } catch (SQLException | ParseException e) {
            B2Protocol.getInstance().error(e);
        }
        if (params != null) {
            result.setFotos(params.getProperty("fotos.enabled", "true").equalsIgnoreCase("true"));
            result.setFotoMaxSize(Long.valueOf(params.getProperty("fotos.max-size", "100")));
        } else {
            result.setFotos(true);
            result.setFotoMaxSize(100L);
        }
        // This check runs last and only for revisions starting with "r"; null and other forms skip
        // it. compareTo works character by character, so against "r17936" the value "r17000" gives
        // a positive result and is rejected, while "r18000" passes.
        if (revision != null && revision.startsWith("r")) {
            if (lastCompatibleClientVersion.compareTo(revision) > 0)
                throw new VersionMismatchException("Die Version des Clients (" + revision + ") ist zu alt.\nEs ist mindestens die Version " + lastCompatibleClientVersion + " erforderlich.");
        }
        return result;
    }

    @Override
    public Level getProtokollierungsstufe() {
        return B2Protocol.getInstance().getLevel();
    }

    @Override
    public void setProtokollierungsstufe(Level value) {
        B2Protocol.getInstance().setLevel(value);
        B2Protocol.getInstance().flushLog();
    }

    @Override
    public boolean isInitializing() {
        return StartupLogger.getInstance().isActive();
    }

    @Override
    public String getStartupLog(Integer token) {
        return StartupLogger.getInstance().get(token);
    }

    /**
     * The body only logs; Spring's cache proxy empties each listed cache after a normal return. A
     * call made from inside this bean skips the proxy and evicts nothing.
     */
    @Override
    @CacheEvict(cacheNames = {
            "ANLAGENTABLEAU", "BENUTZER", "BERECHTIGUNGEN", "DOCUMENTTEMPLATES", "FREIFELDDEF", "FREIFELD",
            "LIZENZ", "MANDANTEN", "MENGENEINHEITEN", "ORGEINHEITEN", "PRINTOPTIONS", "RUBRIKEN", "STANDORTE",
            "SUCHKRITERIEN", "STAPEL", "TABELLEN", "TYPEN"
    }, allEntries = true)
    public void clearAllCaches() {
        B2Protocol.getInstance().severe("Clear All Caches!");
    }

    @Override
    public void clearAllCaches(String mandant) {
        B2Protocol.getInstance().severe("Clear All Caches!");
        // Visits every cache name the manager knows. The mandant only reaches the log text,
        // because each cache is invalidated as a whole.
        kaiCacheManager.getCacheNames().forEach(s -> clearCache(mandant, s));
    }

    @Override
    public void clearCache(String mandant, String cacheName) {
        // NOCACHE is left alone. invalidate returns false when the cache reports no entries
        // present, so that case and an unknown cache name are only logged.
        if (!"NOCACHE".equals(cacheName)) {
            B2Protocol.getInstance().severe("Clear Cache " + mandant + "/" + cacheName);
            Cache cache = kaiCacheManager.getCache(cacheName);
            if (cache == null || !cache.invalidate()) {
                B2Protocol.getInstance().severe("Clear Cache " + mandant + "/" + cacheName + " => nothing cached!!");
            }
        }
    }

    private Properties extractGlobalParameters(String globalParams) {
        Properties result = null;
        // Null or empty text, and a deserialized object that is not Properties, both yield null,
        // which callers treat as no parameters.
        if (globalParams != null && !globalParams.isEmpty()) {
            Object obj = PojoHelper.deserializeObject(globalParams);
            if (obj instanceof Properties) {
                result = (Properties) obj;
            }
        }
        return result;
    }

    private Properties loadGlobalParameters() {
        Properties result = null;
        try {
            ResultSet rs = getSql().executeQuery("select globalparams from btfsystem", null);
            try {
                if (rs.next()) {
                    result = extractGlobalParameters(rs.getString("globalparams"));
                }
            } finally {
                getSql().close(rs);
            }
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }
        // Never returns null: a missing row, bad content or any exception leaves the caller an
        // empty Properties to merge into.
        return result != null ? result : new Properties();
    }

    @Override
    public void updateGlobalParameters(InstanceInfo instanceInfo) {
        // The two photo settings are merged into the stored global parameters; other keys stay.
        Properties params = loadGlobalParameters();
        params.setProperty("fotos.enabled", instanceInfo.isFotos() ? "true" : "false");
        params.setProperty("fotos.max-size", "" + instanceInfo.getFotoMaxSize());
        // The update has no WHERE clause, so every btfsystem row gets the same text. A failed
        // write is only logged, and the B2Parameter values below change either way.
        try {
            getSql().executeUpdate("update btfsystem set globalparams=?", new Object[]{
                    PojoHelper.serializeObject(params)
            });
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }
        // in den B2-Parameter mergen
        B2Parameter.getInstance().setProperty("fotos.enabled", Boolean.toString(instanceInfo.isFotos()));
        B2Parameter.getInstance().setProperty("fotos.max-size", Long.toString(instanceInfo.getFotoMaxSize()));
    }
}
