/*
 * Holds the settings of one SSL store, read from a Properties object under a key prefix and
 * written back to it, so a setup screen can edit them through the public fields. init picks the
 * store kind from the prefix: "server.ssl" gives "key" property names and any other prefix gives
 * "trust". configType then shapes every property name the other methods build. init must run
 * before any other method, because isKey, setValuesToProperties and the names all depend on prefix
 * and configType.
 */
package de.ixnovo.Kai.setup;

import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.setup.Config;

import java.util.Optional;
import java.util.Properties;

public class SSLConfig implements Config {

    public String prefix = null;
    public String configType = null;

    public boolean sslEnabled = true;
    public String storeType = "";
    public String storePath = "";
    public String storePwd = "";
    /**
     * Repeat entry of the password; init copies storePwd here so an unchanged form passes
     * validate.
     */
    public String storePwd2 = "";
    public String keyAlias = "";

    @Override
    public void init(String prefix, Properties properties) {
        this.prefix = prefix;
        if(prefix.equals("server.ssl")) {
            configType = "key";
        }
        else {
            configType = "trust";
        }

        // Any value other than "true", ignoring case, disables SSL; a missing key counts as
        // enabled.
        sslEnabled = properties.getProperty(prefix + ".enabled", "true").equalsIgnoreCase("true");
        // These reads have no default, so a missing key leaves the field null rather than empty.
        storeType = properties.getProperty(prefix + "." + configType + "-store-type");
        storePath = properties.getProperty(prefix + "." + configType + "-store");
        storePwd = properties.getProperty(prefix + "." + configType + "-store-password");
        storePwd2 = storePwd;
        keyAlias = properties.getProperty(prefix + ".key-alias");
    }

    @Override
    public void setValuesToProperties(Properties properties) {
        // KEY OR TRUST
        properties.setProperty(prefix + ".enabled", Boolean.toString(sslEnabled));
        // When SSL is disabled, or the path is null or blank, every store key and the alias are
        // dropped so no half-configured store remains; the enabled flag is still written above.
        if(!sslEnabled || Optional.ofNullable(storePath).orElse("").isEmpty()) {
            properties.remove(prefix + "." + configType + "-store-type");
            properties.remove(prefix + "." + configType + "-store");
            properties.remove(prefix + "." + configType + "-store-password");
            properties.remove(prefix + ".key-alias");
        }
        else {
            // The store type is always written as PKCS12; the storeType field read by init is not
            // used here.
            properties.setProperty(prefix + "." + configType + "-store-type", "PKCS12");
            properties.setProperty(prefix + "." + configType + "-store", storePath);
            if(storePwd != null) {
                properties.setProperty(prefix + "." + configType + "-store-password", storePwd);
            }
            else {
                properties.remove(prefix + "." + configType + "-store-password");
            }
            // Only a key store carries a key alias; for a trust store any leftover alias is
            // removed.
            if(isKey()) {
                properties.setProperty(prefix + ".key-alias", keyAlias);
            }
            else {
                properties.remove(prefix + ".key-alias");
            }
        }
    }

    @Override
    public void validate() throws ServiceValidationException {
        if(sslEnabled) {
            // The reference check lets identical or both-null values pass before equals is tried.
            if (storePwd != storePwd2 && !storePwd.equals(storePwd2)) {
                throw new ServiceValidationException("LDAP-Kennwörter sind unterschiedlich.", "pwd", "pwd2");
            }
            // KEY OR TRUST
            if(isKey()) {
                // Alias erforderlich
                if (storePath != null && !storePath.isBlank()) {
                    // A key store that has a path needs an alias; a trust store, or a key store
                    // without a path, needs none.
                    if (keyAlias == null || keyAlias.isBlank()) {
                        throw new ServiceValidationException("Alias erforderlich.", "keyAlias");
                    }
                }
            }
        }
    }

    @Override
    public void cleanUp(Properties properties) {
        // Example: after this reset storePath is empty, so the write below sets prefix.enabled to
        // true and removes the store type, path, password and alias keys.
        sslEnabled = true;
        storeType = "";
        storePath = "";
        storePwd = "";
        storePwd2 = "";
        keyAlias = "";
        setValuesToProperties(properties);
    }

    @Override
    public String getBezeichnung() {
        return "SSL-Zertifikate ("+configType+")";
    }

    @Override
    public String getName() {
        return "SSL"+configType;
    }

    @Override
    public String getIncludeName() {
        return null;
    }

    /**
     * Needs init first; configType is null until then.
     */
    public boolean isKey() {
        return configType.equals("key");
    }

}
