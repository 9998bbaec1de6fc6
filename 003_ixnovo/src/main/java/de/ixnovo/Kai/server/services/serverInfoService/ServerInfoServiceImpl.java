/*
 * Reports server and instance information to clients, rejects clients whose revision is older than
 * a configured minimum, and manages the log level, the startup log, Spring caches, and the global
 * parameters and info text kept in the btfsystem table. getServerInfo3 gathers runtime,
 * B2Parameter and database values, adding paths and the database name only for global admins.
 * Global parameters are stored as JSON-serialized Properties in the globalparams column.
 * updateGlobalParameters reads them, replaces three keys, writes them back and mirrors the values
 * into B2Parameter. Database errors in the btfsystem methods are logged, not rethrown.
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
import de.ixnovo.Kai.shared.exception.VersionMismatchException;
import de.ixnovo.spring.PojoHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * This class implements a service to get information about the server
 *
 */
@Service
@Primary
public class ServerInfoServiceImpl extends AbstractKaiServiceImpl implements ServerInfoService {

    /**
     * This contains the last KAI revision number that remains compatible with the current version.
     */
    private static final String lastCompatibleClientVersion = B2Parameter.getInstance()
            .get("lastCompatibleClientVersion", "r17936");

    /**
     * Injected by Spring; clearAllCaches(String) and clearCache only log a message when it is
     * null.
     */
    @Autowired
    private CacheManager cacheManager;

    /**
     * {@inheritDoc}
     */
    @Override
    public InstanceInfo getServerInfo() throws ServiceException {
        // Always throws, so a client still calling this entry point is told the minimum revision.
        throw new DatabaseException("Die Version des Clients ist zu alt.\nEs ist mindestens die Version " + lastCompatibleClientVersion
                + " erforderlich.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InstanceInfo getServerInfo2(String revision) throws ServiceException {
        // Without a user the caller is never treated as a global admin, so paths and the database
        // name are left out.
        return getServerInfo3(null, revision);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InstanceInfo getServerInfo3(User user, String revision) throws ServiceException {
        // Only a global admin gets the working directory, the log, dump and download directories,
        // and the database name filled in.
        boolean isAdmin = user == null ? false : serviceProvider.getBerechtigungsService().isGlobalAdmin(user);
        InstanceInfo result = new InstanceInfo();
        result.setVersion("02.03");
        result.setRevision(Methods.getRevision());
        result.setCharSetName(Charset.defaultCharset().displayName());
        result.setJavaVersion(B2Parameter.getInstance().get("java.vendor") + " - " + B2Parameter.getInstance().get("java.version"));
        if (isAdmin) {
            // Dropping the trailing "." component turns /opt/app/. into /opt/app, which is the
            // current working directory.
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
        // Each boolean setting is true only when its text equals "true" ignoring case, with the
        // given default text used when the parameter is absent.
        result.setSingleSignOn(B2Parameter.getInstance().get("singleSignOn", "false").equalsIgnoreCase("true"));
        result.setMandantAdminDeletesInventar(B2Parameter.getInstance().get("MandantAdminDeletesInventar", "true").equalsIgnoreCase("true"));
        result.setDemo(B2Parameter.getInstance().get("isDemo", "false").equalsIgnoreCase("true"));
        result.setCloseOnVersionMismatch(B2Parameter.getInstance().get("CloseOnVersionMismatch", "true").equalsIgnoreCase("true"));
        // PwdMinLen must be integer text, otherwise Integer.valueOf throws NumberFormatException
        // out of this method.
        result.setPwdMinLen(Integer.valueOf(B2Parameter.getInstance().get("PwdMinLen", "0")));
        result.setLdapEnabled(B2Parameter.getInstance().get("LDAPEnabled", "false").equalsIgnoreCase("true"));
        result.setWebClientEnabled(B2Parameter.getInstance().get("WebClientEnabled", "true").equalsIgnoreCase("true"));
        result.setJnlpEnabled(B2Parameter.getInstance().get("JNLPEnabled", "true").equalsIgnoreCase("true"));
        if (isAdmin) {
            String databaseName = getSqlBean().getDbClass() + ":" + getSqlBean().getDbName();
            // Cuts the name at the first "&password=", matched case-insensitively, so
            // "db?user=a&password=x" becomes "db?user=a".
            int idx = databaseName.toLowerCase().indexOf("&password=");
            if (idx != -1) {
                databaseName = databaseName.substring(0, idx);
            }
            result.setDatabaseName(databaseName);
        }

        Properties params = null;
        try {
            // Only the first btfsystem row is read. An empty table, empty or non-Properties
            // globalparams, or an SQL or parse error leaves params null and dbVersion unset.
            ResultSet rs = getSql().executeQuery("select dbversion, globalparams, infotext from btfsystem", null);
            try {
                if (rs.next()) {
                    result.setDbVersion(rs.getInt("dbversion"));
                    params = extractGlobalParameters(rs.getString("globalparams"));
                }
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            B2Protocol.getInstance().error(e);
        }
        // The fallback values equal the per-key defaults used when stored parameters exist but
        // lack a key.
        if (params != null) {
            result.setFotos(params.getProperty("fotos.enabled", "true").equalsIgnoreCase("true"));
            result.setFotoMaxSize(Long.valueOf(params.getProperty("fotos.max-size", "100")));
            result.setHideTimes(params.getProperty("hideTimes", "false").equalsIgnoreCase("true"));
        } else {
            // Defaultwerte
            result.setFotos(true);
            result.setFotoMaxSize(100L);
            result.setHideTimes(false);
        }

        // Only revisions starting with "r" are checked, after all info has been gathered. The
        // comparison is on strings: with the minimum "r17936", revision "r17935" is rejected and
        // "r17936" passes.
        if (revision != null && revision.startsWith("r") && lastCompatibleClientVersion.compareTo(revision) > 0) {
            throw new VersionMismatchException(
                    "Die Version des Clients (" + revision + ") ist zu alt.\nEs ist mindestens die Version " + lastCompatibleClientVersion
                            + " erforderlich.");
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getProtokollierungsstufe() {
        return B2Protocol.getLogLevel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProtokollierungsstufe(Integer value) {
        // The log is flushed right after the level changes.
        B2Protocol.setLogLevel(value);
        B2Protocol.getInstance().flushLog();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInitializing() {
        // The server counts as initializing while the StartupLogger is active.
        return StartupLogger.getInstance().isActive();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStartupLog(Integer token) {
        return StartupLogger.getInstance().get(token);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @CacheEvict(
        cacheNames = { "ANLAGENTABLEAU", "BENUTZER", "BERECHTIGUNGEN", "DOCUMENTTEMPLATES", "ETIKETTEN", "FREIFELDDEF", "LIZENZ", "MANDANTEN",
                "MENGENEINHEITEN", "MUSTER", "ORGEINHEITEN", "PRINTOPTIONS", "RUBRIKEN", "STANDORTE", "SUCHKRITERIEN", "STAPEL", "TABELLEN",
                "TYPEN", "WARTUNGSPAKETE" },
        allEntries = true)
    public void clearAllCaches() {
        // The body only logs; the listed caches are emptied by the @CacheEvict advice, which takes
        // effect when the method is called through the Spring proxy.
        B2Protocol.getInstance().severe("Clear All Caches!");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearAllCaches(String mandant) {
        if (cacheManager != null) {
            B2Protocol.getInstance().info("Clear All Caches!");
            // Runs clearCache for each cache name known to the manager.
            cacheManager.getCacheNames().forEach(s -> this.clearCache(mandant, s));

        } else {
            B2Protocol.getInstance().info("CacheManager not initialized.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearCache(String mandant, String... cacheNames) {
        if (cacheManager != null) {
            for (String cacheName : cacheNames) {
                // NOCACHE is skipped. The whole named cache is invalidated; the Mandant appears
                // only in the log text. A missing cache, or invalidate() returning false, is
                // logged as severe.
                if (!"NOCACHE".equals(cacheName)) {
                    B2Protocol.getInstance().info("Clear Cache " + mandant + "/" + cacheName);
                    Cache cache = cacheManager.getCache(cacheName);
                    if (cache == null || !cache.invalidate()) {
                        B2Protocol.getInstance().severe("Clear Cache " + mandant + "/" + cacheName + " => nothing cached!!");
                    }
                }
            }
        } else {
            B2Protocol.getInstance().info("CacheManager not initialized.");
        }
    }

    /**
     * Liest die globalen Parameter aus ihrer JSON-Darstellung.
     *
     * @param gp
     * @return <code>null</code> bei leerem oder ungeeignetem Inhalt
     */
    private Properties extractGlobalParameters(String gp) {
        // Null or empty text, or deserialization yielding something other than Properties, gives
        // null, which callers treat as no stored parameters.
        Properties result = null;
        if (gp != null && !gp.isEmpty()) {
            Object o = PojoHelper.deserializeJSON2Object(Properties.class, gp);
            if (o instanceof Properties) {
                result = (Properties) o;
            }
        }
        return result;
    }

    /**
     * Unlike extractGlobalParameters it never returns null: errors and missing data give empty
     * Properties, so callers can set keys directly.
     */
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
        return result != null ? result : new Properties();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateGlobalParameters(InstanceInfo instanceInfo) {
        // Starts from the stored parameters, so keys other than the three set here are kept when
        // written back.
        Properties params = loadGlobalParameters();
        params.setProperty("fotos.enabled", instanceInfo.isFotos() ? "true" : "false");
        params.setProperty("fotos.max-size", "" + instanceInfo.getFotoMaxSize());
        params.setProperty("hideTimes", instanceInfo.isHideTimes() ? "true" : "false");
        try {
            // The update has no WHERE clause and writes every btfsystem row. A failure is only
            // logged, and the B2Parameter values below are set regardless.
            getSql().executeUpdate("update btfsystem set globalparams=?", new Object[]{PojoHelper.serializeObject2JSON(params)});
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }

        // Defaults setzen
        B2Parameter.getInstance().setProperty("fotos.enabled", Boolean.toString(instanceInfo.isFotos()));
        B2Parameter.getInstance().setProperty("fotos.max-size", Long.toString(instanceInfo.getFotoMaxSize()));
        B2Parameter.getInstance().setProperty("hideTimes", Boolean.toString(instanceInfo.isHideTimes()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInfoText() {
        // Returns the infotext of the first btfsystem row, or null when there is no row or the
        // query fails.
        try {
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

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInfotext(User user, String infotext) {
        // Blank text is stored as NULL, so getInfoText then returns null rather than whitespace.
        if (infotext != null && infotext.isBlank()) {
            infotext = null;
        }
        try {
            // Writes every btfsystem row; the user argument is not used, and errors are logged
            // rather than reported to the caller.
            getSql().executeUpdate("update btfsystem set infotext=?", new Object[]{infotext});
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }
    }
}
