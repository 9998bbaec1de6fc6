/*
 * Holds single sign-on and LDAP settings drawn from a Properties object, lets a setup screen edit
 * them through public fields, checks them and writes them back. init fills the fields from fixed
 * property names with defaults. validate checks the port and the repeated password, and
 * setValuesToProperties writes only what is switched on and removes the rest. LDAP settings only
 * count while SSO is on: writing with SSO off also turns ldapEnabled off. ssoVisible comes from
 * B2Parameter rather than from the properties and is never written back.
 */
package de.ixnovo.Kai.setup;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.setup.Config;

import java.util.Properties;

public class SSOConfig implements Config {

    public boolean ssoEnabled = false;
    public boolean ssoVisible = false;

    public boolean ldapEnabled = false;
    public String ldapServer = "";
    /**
     * Null until init; validate rejects null or zero while SSO and LDAP are on.
     */
    public Integer ldapPort = null;
    public boolean ldapUseTLS = false;
    public String ldapUser = "";
    public String ldapPwd = "";
    /**
     * init fills this from ldapPwd so an untouched form passes the equality check in validate.
     */
    public String ldapPwd2 = "";
    public String ldapKeytab = "";
    public String ldapDomain = "";
    public String ldapBaseDN = "";
    public String ldapSearchFilter = "";
    public String ldapSearchScope = "";
    public String ldapUserDescrAttrib = "";
    public String ldapMandantAttrib = "";

    @Override
    public void init(Properties properties) {
        // Boolean.valueOf yields true only for "true", ignoring case, so any other text means off.
        ssoEnabled = Boolean.valueOf(properties.getProperty("singleSignOn", "false"));
        ssoVisible = B2Parameter.getInstance().get("ssoVisible", "false").equals("true");

        ldapEnabled = Boolean.valueOf(properties.getProperty("LDAPEnabled", "false"));
        ldapServer = properties.getProperty("LDAPServer", "");
        // A missing port defaults to 389; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        ldapPort = Integer.valueOf(properties.getProperty("LDAPPort", "389"));
        ldapUseTLS = Boolean.valueOf(properties.getProperty("ldap.tls.enabled", "false"));
        ldapUser = properties.getProperty("LDAPUser", "");
        ldapPwd = properties.getProperty("LDAPPwd", "");
        ldapPwd2 = ldapPwd;
        ldapKeytab = properties.getProperty("LDAPKeytab", "");
        ldapDomain = properties.getProperty("LDAPDomain", "");
        ldapBaseDN = properties.getProperty("LDAPBaseDN", "");
        // The default filter keeps ${USER} as literal text inside the property value.
        ldapSearchFilter = properties.getProperty("LDAPSearchFilter", "(sAMAccountName=${USER})");
        ldapSearchScope = properties.getProperty("LDAPSearchScope", "SUBTREE");
        ldapUserDescrAttrib = properties.getProperty("LDAPUserDescrAttrib", "displayName");
        ldapMandantAttrib = properties.getProperty("LDAPMandantAttrib", "info");
    }

    @Override
    public void setValuesToProperties(Properties properties) {
        // The key is only ever written as true; off is expressed by removing it.
        if(ssoEnabled) {
            properties.setProperty("singleSignOn", Boolean.toString(ssoEnabled));
        }
        else {
            properties.remove("singleSignOn");
            // This changes the field itself, so after a write with SSO off the object also reports
            // LDAP as off and the branch below removes all LDAP keys.
            ldapEnabled = false;
        }
        if(ldapEnabled) {
            properties.setProperty("LDAPEnabled", Boolean.toString(ldapEnabled));
            properties.setProperty("LDAPServer", ldapServer);
            // A null port would be written as the text "null"; running validate first rules this
            // out while LDAP is on.
            properties.setProperty("LDAPPort", ldapPort + "");
            properties.setProperty("ldap.tls.enabled", Boolean.toString(ldapUseTLS));
            properties.setProperty("LDAPUser", ldapUser);
            properties.setProperty("LDAPPwd", ldapPwd);
            properties.setProperty("LDAPKeytab", ldapKeytab);
            properties.setProperty("LDAPDomain", ldapDomain);
            properties.setProperty("LDAPBaseDN", ldapBaseDN);
            properties.setProperty("LDAPSearchFilter", ldapSearchFilter);
            properties.setProperty("LDAPSearchScope", ldapSearchScope);
            properties.setProperty("LDAPUserDescrAttrib", ldapUserDescrAttrib);
            properties.setProperty("LDAPMandantAttrib", ldapMandantAttrib);
        }
        else {
            properties.remove("LDAPEnabled");
            // LDAPSsl has no field in this class and is only ever removed here.
            properties.remove("LDAPSsl");
            properties.remove("LDAPServer");
            properties.remove("LDAPPort");
            properties.remove("ldap.tls.enabled");
            properties.remove("LDAPUser");
            properties.remove("LDAPPwd");
            properties.remove("LDAPKeytab");
            properties.remove("LDAPDomain");
            properties.remove("LDAPBaseDN");
            properties.remove("LDAPSearchFilter");
            properties.remove("LDAPSearchScope");
            properties.remove("LDAPUserDescrAttrib");
            properties.remove("LDAPMandantAttrib");
        }
    }

    @Override
    public void validate() throws ServiceValidationException {
        if(ssoEnabled) {
            if (ldapEnabled) {
                if (ldapPort == null || ldapPort == 0) {
                    throw new ServiceValidationException("Port erforderlich.", "ldapPort");
                }
                // The reference check lets identical or both-null values pass before equals is
                // tried.
                if (ldapPwd != ldapPwd2 && !ldapPwd.equals(ldapPwd2)) {
                    throw new ServiceValidationException("LDAP-Kennwörter sind unterschiedlich.", "ldapPwd", "ldapPwd2");
                }
            }
        }
    }

    @Override
    public void cleanUp(Properties properties) {
        // Unlike SSLConfig, this leaves the properties argument untouched; only the fields are
        // reset, and ssoVisible keeps its value.
        ssoEnabled = false;

        ldapEnabled = false;
        ldapServer = "";
        ldapPort = null;
        ldapUseTLS = false;
        ldapUser = "";
        ldapPwd = "";
        ldapPwd2 = "";
        ldapKeytab = "";
        ldapDomain = "";
        ldapBaseDN = "";
        // The search settings are cleared to empty rather than restored to the defaults init uses.
        ldapSearchFilter = "";
        ldapSearchScope = "";
        ldapUserDescrAttrib = "";
        ldapMandantAttrib = "";
    }

    @Override
    public String getBezeichnung() {
        return "Single Sign-on";
    }

    @Override
    public String getName() {
        return "SSO";
    }

    @Override
    public String getIncludeName() {
        return null;
    }
}
