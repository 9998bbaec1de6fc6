/*
 * Holds one connection record as a mutable bean keyed by mandant, buckr and name, the three fields
 * listed under SKEY_MANDANT_BUCKR_CONNECTION. equals and hashCode compare exactly those three
 * fields and ignore id. The remaining fields carry the address, timing, certificate and login
 * settings as plain values with unchecked getters and setters. Unlike Buchungskreis, no field here
 * has an @Excel annotation.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Verbindung eines Buchungskreises zu einer Anlagenbuchhaltung (AnlBu): Typ (Client, http, https,
 * IpLen5, IpLen10), Adresse, Zertifikate und Anmeldedaten der Anwendung.
 */
@AutoProperty
@Table("connections")
public class Connection implements Serializable, Id, MaBu {
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * mandant is listed under three nested key names, from SKEY_MANDANT alone up to the full
     * three-field key. Each longer key adds one field to the shorter one.
     */
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_CONNECTION"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    @SKey(namen = {"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_CONNECTION"})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    private String buckr;

    /**
     * name completes the key. Two connections of the same mandant and buckr are told apart only by
     * name, so duplicates in name make them equal.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR_CONNECTION"})
    @DB(len = 20, jdbcType = Types.VARCHAR)
    private String name;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String bezeichnung;

    @DB(len = 4, jdbcType = Types.VARCHAR)
    private String applid;

    @DB(len = 10, jdbcType = Types.VARCHAR)
    private String type;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String url;

    /**
     * port and timeout are Integer wrappers and stay null unless set; unboxing a null into an int
     * throws NullPointerException.
     */
    @DB(jdbcType = Types.INTEGER)
    private Integer port;

    @DB(jdbcType = Types.INTEGER)
    private Integer timeout;

    /**
     * CLOB columns (configparams and both certificates) are held as whole Strings, so their full
     * text is kept in memory with the object.
     */
    @DB(jdbcType = Types.CLOB)
    private String configparams;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String proxyserver;

    @DB(jdbcType = Types.CLOB)
    private String clientcertificate;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String clientcertificatepassphrase;

    @DB(jdbcType = Types.CLOB)
    private String servercertificate;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String servercertificatepassphrase;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String userid;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String passwd;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getMandant() {
        return mandant;
    }

    @Override
    public void setMandant(String mandant) {
        this.mandant = mandant;
    }

    @Override
    public String getBuckr() {
        return buckr;
    }

    @Override
    public void setBuckr(String buckr) {
        this.buckr = buckr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public String getApplid() {
        return applid;
    }

    public void setApplid(String applid) {
        this.applid = applid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getConfigparams() {
        return configparams;
    }

    public void setConfigparams(String configparams) {
        this.configparams = configparams;
    }

    public String getProxyserver() {
        return proxyserver;
    }

    public void setProxyserver(String proxyserver) {
        this.proxyserver = proxyserver;
    }

    public String getClientcertificate() {
        return clientcertificate;
    }

    public void setClientcertificate(String clientcertificate) {
        this.clientcertificate = clientcertificate;
    }

    public String getClientcertificatepassphrase() {
        return clientcertificatepassphrase;
    }

    public void setClientcertificatepassphrase(String clientcertificatepassphrase) {
        this.clientcertificatepassphrase = clientcertificatepassphrase;
    }

    public String getServercertificate() {
        return servercertificate;
    }

    public void setServercertificate(String servercertificate) {
        this.servercertificate = servercertificate;
    }

    public String getServercertificatepassphrase() {
        return servercertificatepassphrase;
    }

    public void setServercertificatepassphrase(String servercertificatepassphrase) {
        this.servercertificatepassphrase = servercertificatepassphrase;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares. For example, with all three null the
        // result is 31*(31*(31*1+0)+0)+0 = 29791. Mutating any of them while the object is a hash
        // key breaks lookups.
        return Objects.hash(mandant, buckr, name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Connection other = (Connection) obj;
        // Null-safe field by field, and getClass-based above, so subclasses never compare equal to
        // a Connection.
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(name, other.name);
    }

    @Override
    public String toString() {
        // Lists id, mandant, buckr, name, bezeichnung, applid, type and url. It leaves out port,
        // timeout, configparams, proxyserver, the certificate and passphrase fields, userid and
        // passwd.
        return "Connection [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", name=" + name + ", bezeichnung=" + bezeichnung + ", applid=" + applid + ", type=" + type + ", url=" + url + "]";
    }

}
