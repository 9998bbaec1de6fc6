/*
 * Organisational unit scoped to a client and a buckr, mapped to table orgeinheit, with a code, a
 * description and a fremdschluessel string. As in MengenEinheit, its identity is mandant, buckr
 * and orgeinheit. Those three fields alone drive equals, hashCode and the nested SKey names.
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
@Table("orgeinheit")
@Excel("OrgEinheiten")
public class OrgEinheit implements Serializable, Id, MaBu {
    /**
     * The constant holds the string SKEY_MANDANT_BUCKR_ORGEINHEIT, so that text, not the
     * constant's own name, is what the annotations below carry.
     */
    public static final String SKEY_MANDANT_BUCKR_OE = "SKEY_MANDANT_BUCKR_ORGEINHEIT";

    @PKey(identity=true)
    @DB(jdbcType=Types.BIGINT)
    private Long id;

    @SKey(namen={"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_OE})
    @DB(len=3, jdbcType=Types.VARCHAR)
    private String mandant;

    /**
     * Stored under the column name haushalt, as given in its DB annotation, while the Java
     * property stays buckr.
     */
    @SKey(namen={"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_OE})
    @DB(len=4, jdbcType=Types.VARCHAR, name="haushalt")
    private String buckr;

    @SKey(namen={SKEY_MANDANT_BUCKR_OE})
    @DB(len=10, jdbcType=Types.VARCHAR)
    @Excel(upperCase = true)
    private String orgeinheit;

    @DB(len=100, jdbcType=Types.VARCHAR)
    @Excel
    private String bezeichnung;

    /**
     * fremdschluessel has a DB annotation but, unlike code and description, no Excel annotation,
     * and it is not part of equality.
     */
    @DB(len=50, jdbcType=Types.VARCHAR)
    private String fremdschluessel;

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

    public String getOrgeinheit() {
        return orgeinheit;
    }

    public void setOrgeinheit(String orgeinheit) {
        this.orgeinheit = orgeinheit;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public String getFremdschluessel() {
        return fremdschluessel;
    }

    public void setFremdschluessel(String fremdschluessel) {
        this.fremdschluessel = fremdschluessel;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same three key fields as equals, so mandant 001, buckr A1 and orgeinheit VERW
        // hash alike whatever bezeichnung or fremdschluessel hold.
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((orgeinheit == null) ? 0 : orgeinheit.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OrgEinheit other = (OrgEinheit) obj;
        // Null on one side matches only null on the other, and each field is compared with
        // case-sensitive String.equals.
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
        return true;
    }

    @Override
    public String toString() {
        return "OrgEinheit [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", Orgeinheit=" + orgeinheit
                + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
    }

}
