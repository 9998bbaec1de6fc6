/*
 * Represents one row of the table bewcolvalue, a named value identified by mandant, buckr, nummer,
 * rubrik and lfdnr. The SKey lists build nested key groups that add one field at a time, ending
 * with lfdnr in SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR. Equality and hashing use those five fields
 * plus name and ignore id and value, so two objects that differ only in value are equal.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Überdeckt TABELLE BEWCOLVALUE.
 */
@AutoProperty
@Table(name = "bewcolvalue")
public class BewColValue implements Serializable, Id, MaBu {

    public static final transient String SKEY_MANDANT_BUCKR_NUMMER_RUBRIK = "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK";

    public static final transient String SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR = "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR";

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Identity primary key typed BIGINT; equals and hashCode leave it out.
     */
    @PKey(identity=true)
    @DB(jdbcType=Types.BIGINT)
    private Long id;

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @SKey(namen = { "SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_NUMMER_RUBRIK,
            SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR })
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
     * Stored under the name haushalt and shown in Excel with the caption BucKr.
     */
    @SKey(namen = { "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_NUMMER_RUBRIK, SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR })
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    @Excel(caption="BucKr")
    private String buckr;

    @Override
    public String getBuckr() {
        return buckr;
    }

    @Override
    public void setBuckr(String buckr) {
        this.buckr = buckr;
    }

    @SKey(namen = { SKEY_MANDANT_BUCKR_NUMMER_RUBRIK, SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR })
    @DB(len = 30, jdbcType = Types.VARCHAR)
    @Excel(caption="nummer")
    private String nummer;

    public String getNummer() {
        return nummer;
    }

    public void setNummer(String nummer) {
        this.nummer = nummer;
    }

    @SKey(namen = { SKEY_MANDANT_BUCKR_NUMMER_RUBRIK, SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR })
    @DB(len = 8, jdbcType = Types.VARCHAR)
    private String rubrik;

    public String getRubrik() {
        return rubrik;
    }

    public void setRubrik(String rubrik) {
        this.rubrik = rubrik;
    }

    /**
     * A Long, so it may be null; only the longest key group contains it.
     */
    @SKey(namen = { SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR })
    @DB(jdbcType = Types.BIGINT)
    @Excel(caption="lfdnr")
    private Long lfdnr;

    public Long getLfdnr() {
        return lfdnr;
    }

    public void setLfdnr(Long lfdnr) {
        this.lfdnr = lfdnr;
    }

    /**
     * name belongs to no key group, yet equals and hashCode compare it. Two objects with the same
     * five key values but different names are therefore not equal.
     */
    @DB(len = 8, jdbcType = Types.VARCHAR)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Holds up to 255 characters and is the only field besides id that equality ignores.
     */
    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Objects.hash over the same six fields that equals compares, so equal objects get equal
     * hashes; null fields are accepted.
     */
    @Override
    public int hashCode() {
        return Objects.hash(buckr, lfdnr, mandant, name, nummer, rubrik);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means a subclass instance never equals a BewColValue.
        if (getClass() != obj.getClass())
            return false;
        BewColValue other = (BewColValue) obj;
        // Objects.equals treats two nulls as equal, so objects whose matching fields are both null
        // compare equal.
        return Objects.equals(buckr, other.buckr) && Objects.equals(lfdnr, other.lfdnr)
                && Objects.equals(mandant, other.mandant) && Objects.equals(name, other.name)
                && Objects.equals(nummer, other.nummer) && Objects.equals(rubrik, other.rubrik);
    }

    @Override
    public String toString() {
        return "BewColValue [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", nummer=" + nummer
                + ", rubrik=" + rubrik + ", lfdnr=" + lfdnr + ", name=" + name + ", value=" + value + "]";
    }
}
