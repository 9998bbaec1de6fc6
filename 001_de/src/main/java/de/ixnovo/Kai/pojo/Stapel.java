/*
 * Represents one entry on a user's list, mapped by annotations to its table and identified by
 * mandant, buckr, userid, suchart and nummer. Six SKey names combine mandant with buckr, userid
 * and nummer in different ways. zuordnung carries no annotation and is left out of equals and
 * hashCode, so it is extra data attached to an entry without changing its identity.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.shared.enumeration.Zuordnung;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Eintrag im Stapel (Merkliste) eines Benutzers: eine Inventar- oder Musternummer (suchart).
 */
@AutoProperty
@Table("stapel")
public class Stapel implements Serializable, Id, MaBu {
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * This field is part of all six SKey names. buckr joins only the two BUCKR keys, and nummer
     * only the two NUMMER keys.
     */
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_NUMMER", "SKEY_MANDANT_USERID", "SKEY_MANDANT_BUCKR_USERID", "SKEY_MANDANT_USERID_NUMMER"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    @SKey(namen = {"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_USERID"})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    private String buckr;

    @SKey(namen = {"SKEY_MANDANT_USERID", "SKEY_MANDANT_BUCKR_USERID", "SKEY_MANDANT_USERID_NUMMER"})
    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String userid;

    @DB(len = 1, jdbcType = Types.VARCHAR, name = "modus")
    private SuchArt suchart;

    @SKey(namen = {"SKEY_MANDANT_NUMMER", "SKEY_MANDANT_USERID_NUMMER"})
    @DB(len = 30, jdbcType = Types.VARCHAR)
    private String nummer;

    private Zuordnung zuordnung;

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

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public SuchArt getSuchart() {
        return suchart;
    }

    public void setSuchart(SuchArt suchart) {
        this.suchart = suchart;
    }

    public String getNummer() {
        return nummer;
    }

    public void setNummer(String nummer) {
        this.nummer = nummer;
    }

    public Zuordnung getZuordnung() {
        return zuordnung;
    }

    public void setZuordnung(Zuordnung zuordnung) {
        this.zuordnung = zuordnung;
    }

    @Override
    public int hashCode() {
        // Hashes the five identity fields and leaves out id and zuordnung, as equals does.
        return Objects.hash(mandant, buckr, userid, suchart, nummer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The getClass comparison rules out subclass instances.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Stapel other = (Stapel) obj;
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(userid, other.userid) && Objects.equals(suchart, other.suchart) && Objects.equals(nummer, other.nummer);
    }

    @Override
    public String toString() {
        // zuordnung is printed even though it does not take part in equality.
        return "Stapel [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", userid=" + userid + ", suchart=" + suchart + ", nummer=" + nummer + ", zuordnung=" + zuordnung + "]";
    }

}
