/*
 * Unit of measure scoped to a client (mandant) and a buckr, with a unit code and a description,
 * mapped to table mengeneinheit. Its identity is the triple mandant, buckr, einheit: equals and
 * hashCode use exactly these three fields. The SKey names nest so that each key adds one field to
 * the one before.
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
@Table("mengeneinheit")
@Excel("Mengeneinheiten")
public class MengenEinheit implements Serializable, Id, MaBu {
    /**
     * Name of the full natural key, kept in one constant so the annotations below share one
     * spelling.
     */
    public static final String SKEY_MANDANT_BUCKR_MENGENEINHEIT = "SKEY_MANDANT_BUCKR_MENGENEINHEIT";

    @PKey(identity=true)
    @DB(jdbcType=Types.BIGINT)
    private Long id;

    /**
     * mandant is in all three key names, buckr in the last two and einheit only in the full one.
     * So SKEY_MANDANT covers the client, SKEY_MANDANT_BUCKR adds buckr, and the full key adds
     * einheit.
     */
    @SKey(namen={"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_MENGENEINHEIT})
    @DB(len=3, jdbcType=Types.VARCHAR)
    private String mandant;

    /**
     * The Java field buckr is given the column name haushalt through its DB annotation.
     */
    @SKey(namen={"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_MENGENEINHEIT})
    @DB(len=4, jdbcType=Types.VARCHAR, name="haushalt")
    private String buckr;

    @SKey(namen={SKEY_MANDANT_BUCKR_MENGENEINHEIT})
    @DB(len=10, jdbcType=Types.VARCHAR)
    @Excel(upperCase = true)
    private String einheit;

    @DB(len=100, jdbcType=Types.VARCHAR)
    @Excel
    private String bezeichnung;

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

    public String getEinheit() {
        return einheit;
    }

    public void setEinheit(String einheit) {
        this.einheit = einheit;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same three key fields that equals compares; id and bezeichnung are ignored.
        // Because String.equals is case-sensitive, units KG and kg differ, while two KG rows of
        // the same client and buckr with different descriptions are equal.
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((einheit == null) ? 0 : einheit.hashCode());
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
        MengenEinheit other = (MengenEinheit) obj;
        if (buckr == null) {
            if (other.buckr != null)
                return false;
        } else if (!buckr.equals(other.buckr))
            return false;
        if (einheit == null) {
            if (other.einheit != null)
                return false;
        } else if (!einheit.equals(other.einheit))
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
        return "MengenEinheit [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", einheit=" + einheit
                + ", bezeichnung=" + bezeichnung + "]";
    }

}
