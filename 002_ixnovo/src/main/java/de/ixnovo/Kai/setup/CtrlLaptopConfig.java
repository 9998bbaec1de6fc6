/*
 * Backs a laptop configuration dialog that turns a Properties set into form fields and back again.
 * onInitContext first maps legacy sync keys onto server, proxy and SSL keys, then fills the
 * ContextLaptopConfig fields, picks a database config and snapshots editedProperties into
 * savedProperties. On leaving with action "UP" or on save, commitChanges writes the fields back
 * into editedProperties, and hasConfigChanged compares the result with that snapshot. Only then
 * does doSave validate and write the properties through B2Utils.cryptStream to configFile.
 * commitChanges must run before hasConfigChanged, and the snapshot must exist before either.
 */
package de.ixnovo.Kai.setup;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.setup.Config;
import de.ixnovo.setup.DerbyDBConfig;
import de.ixnovo.setup.MariaDBConfig;
import de.ixnovo.setup.MsSqlDBConfig;
import de.ixnovo.setup.MySqlDBConfig;
import de.ixnovo.setup.OracleDBConfig;
import de.ixnovo.setup.SQLiteConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * This controller is responsible for the k.a.i. laptop configuration.
 *
 */
public class CtrlLaptopConfig extends B2SubCtrl {
    public CtrlLaptopConfig() {
        // Passes ContextLaptopConfig to the superclass as the context class this controller works
        // with.
        super(new Class[]{ContextLaptopConfig.class});
    }

    /**
     * Converts the legacy layout only when spring.profiles.active is absent. commitChanges always
     * sets that key, so a file written by this controller is not converted again.
     */
    public void onInitContext(final String opecod,final B2DialogContext oldContext, final B2DialogContext newContext) {
        final ContextLaptopConfig context = (ContextLaptopConfig) newContext;
        // ----- Map old properties to new properties
        String profile = context.editedProperties.getProperty("spring.profiles.active");
        if (profile == null) {
            String connection = context.editedProperties.getProperty("syncConnection");
            // The "IpLen10" branch sets no client.ssl.enabled, so the "true" default read further
            // down applies to it.
            if ("IpLen10".equals(connection)) {
                // An "IpLen10" "syncHost" such as "host:8443" gives address "host" and port
                // "8443"; a value without a colon yields a one-element array and sets only the
                // address.
                String[] ipPort = context.editedProperties.getProperty("syncHost", "localhost:8443").split(":", 2);
                context.editedProperties.setProperty("server.address", ipPort[0]);
                if (ipPort.length == 2)
                    context.editedProperties.setProperty("server.port", ipPort[1]);
            }
            else if ("http".equals(connection) || "https".equals(connection)) {
                String[] servletUrl = context.editedProperties.getProperty("syncServletUrl", "http:").split(":", 2);
                if (servletUrl.length == 2 && servletUrl[1].length() >= 2) {
                    String[] ipPortContext = servletUrl[1].substring(2).split("/", 2);
                    String[] ipPort = ipPortContext[0].split(":", 2);
                    context.editedProperties.setProperty("server.address", ipPort[0]);
                    if (ipPort.length == 2)
                        context.editedProperties.setProperty("server.port", ipPort[1]);
                    if (ipPortContext.length == 2) {
                        String[] s = ipPortContext[1].split("/", 2);
                        context.editedProperties.setProperty("server.servlet.contextPath", "/" + s[0]);
                    }
                }
                // The old "proxy" flag becomes proxy.enabled and defaults to "false".
                context.editedProperties.setProperty("proxy.enabled", context.editedProperties.getProperty("proxy", "false"));
                // setProperty rejects null values, so old https settings without "proxyHost" or
                // "proxyPort" leave the matching key unset.
                if (context.editedProperties.getProperty("proxyHost") != null)
                    context.editedProperties.setProperty("proxy.address", context.editedProperties.getProperty("proxyHost"));
                if (context.editedProperties.getProperty("proxyPort") != null)
                    context.editedProperties.setProperty("proxy.port", context.editedProperties.getProperty("proxyPort"));
                // SSL follows the URL scheme: only "https" turns it on.
                context.editedProperties.setProperty("client.ssl.enabled", "https".equals(connection) ? "true" : "false");
            }
        }

        // ----- Copy values
        context.isDbConfigVisible = B2Parameter.getInstance().get("dbConfigVisible", "false").equalsIgnoreCase("true");
        context.resourceID = context.editedProperties.getProperty("ResourceID");

        // --- address
        context.address = context.editedProperties.getProperty("server.address", "localhost");

        // --- ssl
        context.sslEnabled = context.editedProperties.getProperty("client.ssl.enabled", "true").equalsIgnoreCase("true");

        // --- port
        try {
            // The port default depends on sslEnabled, so SSL has to be read first. A non-numeric
            // port becomes 0, which validate later rejects as missing.
            context.port = Integer.valueOf(context.editedProperties.getProperty("server.port", context.sslEnabled ? "8443" : "8080"));
        } catch (NumberFormatException e) {
            context.port = 0;
        }

        // --- contextPath
        context.contextPath = context.editedProperties.getProperty("server.servlet.contextPath", "");

        // --- ca cert
        context.trustStoreType = context.editedProperties.getProperty("client.ssl.trust-store-type");
        context.trustStorePath = context.editedProperties.getProperty("client.ssl.trust-store");
        context.trustStorePwd = context.editedProperties.getProperty("client.ssl.trust-store-password");
        context.trustStorePwd2 = context.trustStorePwd;

        // --- proxy
        context.proxyEnabled = context.editedProperties.getProperty("proxy.enabled", "false").equalsIgnoreCase("true");
        context.proxyAddress = context.editedProperties.getProperty("proxy.address", "");
        try {
            // A non-numeric proxy port also becomes 0, but validate rejects it only when the proxy
            // is enabled.
            context.proxyPort = Integer.valueOf(context.editedProperties.getProperty("proxy.port", "3128"));
        } catch (NumberFormatException e) {
            context.proxyPort = 0;
        }

        // ----- Initialize database configurations
        context.dbConfigList = new ArrayList<>();
        // The list order matters, because index 0, the Derby entry, is the fallback when no name
        // matches Kai_dbClass.
        context.dbConfigList.add(new DerbyDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbSchema", "Kai_dbUser", "Kai_dbPassword", "../database/Laptop"));
        context.dbConfigList.add(new SQLiteConfig("Kai_dbName", "Kai_dbClass", "Kai_dbSchema", "Kai_dbUser", "Kai_dbPassword", "../database/Laptop/laptop"));
        context.dbConfigList.add(new MySqlDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbUser", "Kai_dbPassword"));
        context.dbConfigList.add(new MariaDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbUser", "Kai_dbPassword"));
        context.dbConfigList.add(new MsSqlDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbUser", "Kai_dbPassword"));
        context.dbConfigList.add(new OracleDBConfig("Kai_dbName", "Kai_dbClass", "Kai_dbSchema", "Kai_dbUser", "Kai_dbPassword"));
        for(Config config : context.dbConfigList) {
            // The config whose name equals Kai_dbClass (default "Derby") is initialised from the
            // edited properties. Every other config gets empty properties. If several names
            // matched, the last one would be chosen.
            if(config.getName().equals(context.editedProperties.getProperty("Kai_dbClass", "Derby" ))) {
                config.init(context.editedProperties);
                context.dbConfig = config;
            } else {
                config.init(new Properties());
            }
        }
        if(context.dbConfig == null) {
            // The fallback config was initialised from empty properties in the loop above, not
            // from the file.
            context.dbConfig = context.dbConfigList.get(0);
        }

        // ----- Setup a saved property set
        context.savedProperties = new Properties();
        // The snapshot is taken after the legacy conversion. For an old file it lacks
        // spring.profiles.active, which commitChanges adds, so hasConfigChanged reports a change
        // and a save is offered.
        context.savedProperties.putAll(context.editedProperties);

    }

    /**
     * Acts only when the action code is "UP". Cancel or closing the dialog returns false, which
     * keeps the context. No discards the changes, and Yes saves them. A validation failure in
     * doSave propagates as an exception.
     */
    public boolean beforeRemoveContext(final B2DialogContext context) throws Throwable {
        if(context.getAction().getActionCode().equals("UP")) {
            if (context instanceof ContextLaptopConfig) {
                final ContextLaptopConfig contextLaptopConfig = (ContextLaptopConfig) context;
                // Fields are written into editedProperties before the comparison, and they stay
                // there even if the user answers No.
                commitChanges(contextLaptopConfig);
                if (hasConfigChanged(contextLaptopConfig)) {
                    int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Sollen die Änderungen gespeichert werden?", "Konfiguration speichern?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (rc == JOptionPane.CANCEL_OPTION || rc == JOptionPane.CLOSED_OPTION) {
                        return false;
                    }
                    if (rc == JOptionPane.YES_OPTION) {
                        doSave(contextLaptopConfig);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes every field back into editedProperties, which keeps the loaded keys the form does
     * not show; both save paths call it before hasConfigChanged.
     */
    private void commitChanges(final ContextLaptopConfig context) throws ServiceValidationException {
        // The profile is always written as "laptop", which marks the file as already converted.
        context.editedProperties.setProperty("spring.profiles.active", "laptop");
        if (context.resourceID != null)
            context.editedProperties.setProperty("ResourceID", context.resourceID);
        context.editedProperties.setProperty("server.address", context.address);
        if (context.port != null)
            context.editedProperties.setProperty("server.port", context.port.toString());
        // A null contextPath is stored as an empty string, and surrounding spaces are trimmed.
        context.editedProperties.setProperty("server.servlet.contextPath", Optional.ofNullable(context.contextPath).orElse("").trim());
        context.editedProperties.setProperty("client.ssl.enabled", context.sslEnabled ? "true" : "false");
        // Trust store keys are kept only when SSL is on and a path is set. The type is always
        // written as PKCS12. In every other case all three keys are removed, so the size
        // comparison sees the difference.
        if(context.sslEnabled && !Optional.ofNullable(context.trustStorePath).orElse("").isEmpty()) {
            context.editedProperties.setProperty("client.ssl.trust-store-type", "PKCS12");
            context.editedProperties.setProperty("client.ssl.trust-store", context.trustStorePath);
            if (context.trustStorePwd != null)
                context.editedProperties.setProperty("client.ssl.trust-store-password", context.trustStorePwd);
        } else {
            context.editedProperties.remove("client.ssl.trust-store-type");
            context.editedProperties.remove("client.ssl.trust-store");
            context.editedProperties.remove("client.ssl.trust-store-password");
        }
        context.editedProperties.setProperty("proxy.enabled", context.proxyEnabled ? "true" : "false");
        // With the proxy off, its address and port keys are removed rather than kept.
        if(context.proxyEnabled) {
            context.editedProperties.setProperty("proxy.address", context.proxyAddress);
            if (context.proxyPort != null)
                context.editedProperties.setProperty("proxy.port", context.proxyPort.toString());
        } else {
            context.editedProperties.remove("proxy.address");
            context.editedProperties.remove("proxy.port");
        }
        // The selected database config adds its own values to the same property set.
        context.dbConfig.setValuesToProperties(context.editedProperties);
    }

    /**
     * Reports true for a size mismatch or for any snapshot key whose edited value is missing or
     * different. Equal sizes plus all snapshot keys matching means the two sets are identical. The
     * casts assume string values.
     */
    private boolean hasConfigChanged(final ContextLaptopConfig context) {
        if(context.savedProperties.size() != context.editedProperties.size())
            return true;
        for(Map.Entry<Object, Object> property : context.savedProperties.entrySet()) {
            String oldValue = (String) property.getValue();
            String newValue = context.editedProperties.getProperty((String)property.getKey());
            // A missing edited key yields null, which counts as a change.
            if(newValue != null && newValue.equals(oldValue))
                continue;
            return true;
        }
        return false;
    }

    /**
     * Validation runs first, so invalid input throws before the file is opened. The properties are
     * stored into memory with an empty header comment, and configFile is opened only after that
     * has succeeded.
     */
    private void doSave(final ContextLaptopConfig context) throws Exception {
        validate(context);
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            context.editedProperties.store(bos, "");
            try (FileOutputStream fos = new FileOutputStream(context.configFile);
                 ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray())) {
                // The stored bytes reach configFile only through B2Utils.cryptStream. The
                // FileOutputStream replaces any existing content of the file.
                B2Utils.cryptStream(bis, fos);
            }
        }
    }

    /**
     * Each exception names the offending input in its string array. The address must be non-blank
     * and the port non-null and non-zero. The proxy fields are checked only when the proxy is
     * enabled.
     */
    private void validate(final ContextLaptopConfig context) throws ServiceValidationException {
        if (context.address == null || context.address.trim().isEmpty())
            throw new ServiceValidationException("Server erforderlich.", new String[]{"serverAddress"});
        if (context.port == null || context.port == 0)
            throw new ServiceValidationException("Port erforderlich.", new String[]{"serverPort"});

        if (context.proxyEnabled) {
            if (context.proxyAddress == null || context.proxyAddress.trim().isEmpty())
                throw new ServiceValidationException("Server erforderlich.", new String[]{"proxyAddress"});
            if (context.proxyPort == null || context.proxyPort == 0)
                throw new ServiceValidationException("Port erforderlich.", new String[]{"proxyPort"});
        }
    }

    public void dbChanged(final ContextLaptopConfig context) {
    }

    /**
     * If validation fails, the exception is thrown before popContext, so the dialog stays open.
     * Unchanged settings skip the write but still close the dialog.
     */
    public void save(final ContextLaptopConfig context) throws Exception {
        commitChanges(context);
        if (hasConfigChanged(context)) {
            doSave(context);
        }
        context.getWindow().popContext();
    }

    public void sslChanged(final ContextLaptopConfig context) {
        // Only the default ports are swapped, so a custom or missing port survives toggling SSL.
        if (context.sslEnabled && Integer.valueOf(8080).equals(context.port))
            context.port = 8443;
        else if (!context.sslEnabled && Integer.valueOf(8443).equals(context.port))
            context.port = 8080;
    }

    public void searchCertificate(final ContextLaptopConfig context) {
        // When the dialog returns null, the previous trust store path is kept.
        String fileName = FileDialog.execute(context.getWindow().getDesktopPane(), "CA-Zertifikat auswählen", "Auswählen", null, "|p12|", 0);
        if (fileName != null)
            context.trustStorePath = fileName;
    }

}
