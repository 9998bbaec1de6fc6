/*
 * Represents one row of the table bereich as a serializable value object identified by mandant,
 * buckr, orgeinheit and bereich. Each field's annotations give its column length and JDBC type.
 * The SKey lists form nested key groups that each add one field to the previous one: mandant, then
 * buckr, then orgeinheit, then bereich. An instance starts either empty or copied from an
 * OrgEinheit. Equality ignores id, bezeichnung and fremdschluessel.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table(name = "bereich")
public class Bereich implements Serializable, Id, MaBu {

    public static final transient String SKEY_MANDANT_BUCKR_OE = "SKEY_MANDANT_BUCKR_OE";
    public static final transient String SKEY_MANDANT_BUCKR_OE_BE = "SKEY_MANDANT_BUCKR_OE_BE";

    public Bereich() {
    }

    /**
     * Copies mandant, buckr, orgeinheit and bezeichnung from the OrgEinheit and sets bereich to an
     * empty string rather than null, so the result is not equal to a Bereich whose bereich is
     * null. id and fremdschluessel stay null, and a null oe throws a NullPointerException at the
     * first getter.
     */
    public Bereich(OrgEinheit oe) {
        mandant = oe.getMandant();
        buckr = oe.getBuckr();
        orgeinheit = oe.getOrgeinheit();
        bereich = "";
        bezeichnung = oe.getBezeichnung();
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Primary key marked as identity and typed BIGINT; equals and hashCode leave it out.
     */
    @PKey(identity=true)
    @DB(jdbcType=Types.BIGINT)
    private Long id;

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Belongs to all four key groups, from SKEY_MANDANT up to SKEY_MANDANT_BUCKR_OE_BE.
     */
    @SKey(namen = { "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_OE, SKEY_MANDANT_BUCKR_OE_BE })
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    @Override
    public String getMandant() {
        return mandant;
    }

    @Override
    public void setMandant(String mandant) {
        this.mandant = mandant;
    }

    /**
     * The field is buckr but the DB annotation names it haushalt; it starts the second key group
     * and every longer one.
     */
    @SKey(namen = { "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_OE, SKEY_MANDANT_BUCKR_OE_BE })
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    private String buckr;

    @Override
    public String getBuckr() {
        return buckr;
    }

    @Override
    public void setBuckr(String buckr) {
        this.buckr = buckr;
    }

    @SKey(namen = { SKEY_MANDANT_BUCKR_OE, SKEY_MANDANT_BUCKR_OE_BE })
    @DB(len = 10, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String orgeinheit;

    public String getOrgeinheit() {
        return orgeinheit;
    }

    public void setOrgeinheit(String orgeinheit) {
        this.orgeinheit = orgeinheit;
    }

    /**
     * Only the longest group, SKEY_MANDANT_BUCKR_OE_BE, contains bereich.
     */
    @SKey(namen = { SKEY_MANDANT_BUCKR_OE_BE })
    @DB(len = 4, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String bereich;

    public String getBereich() {
        return bereich;
    }

    public void setBereich(String bereich) {
        this.bereich = bereich;
    }

    @DB(len = 100, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnung;

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String fremdschluessel;

    public String getFremdschluessel() {
        return fremdschluessel;
    }

    public void setFremdschluessel(String fremdschluessel) {
        this.fremdschluessel = fremdschluessel;
    }

    /**
     * Folds buckr, orgeinheit, mandant and bereich in with factor 31, with null counting as 0.
     * These are the four fields equals compares, so equal objects share a hash. Example: with all
     * four null the result goes 31, 961, 29791, 923521.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((orgeinheit == null) ? 0 : orgeinheit.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        result = prime * result + ((bereich == null) ? 0 : bereich.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means a subclass instance is never equal to a Bereich, even when
        // all four key fields match.
        if (getClass() != obj.getClass())
            return false;
        Bereich other = (Bereich) obj;
        if (buckr == null) {
            if (other.buckr != null)
                return false;
        } else if (!buckr.equals(other.buckr))
            return false;
        if (orgeinheit == null) {
            if (other.orgeinheit != null)
                return false;
        } else if (!orgeinheit.equals(other.orgeinheit))
            return false;
        if (mandant == null) {
            if (other.mandant != null)
                return false;
        } else if (!mandant.equals(other.mandant))
            return false;
        if (bereich == null) {
            if (other.bereich != null)
                return false;
        } else if (!bereich.equals(other.bereich))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Bereich [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", orgeinheit=" + orgeinheit
                + ", bereich=" + bereich + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel
                + "]";
    }
}
