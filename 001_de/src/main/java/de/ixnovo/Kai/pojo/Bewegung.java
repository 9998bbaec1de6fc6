/*
 * Maps one row of table bewegungen, named through the value element of @Table, with a
 * database-generated BIGINT id and five key fields. The key fields form five nested search keys,
 * each adding one field, from mandant up to mandant, buckr, nummer, rubrik and lfdnr. equals and
 * hashCode compare all five key fields and ignore id.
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
 * Bewegung eines Inventars in einer Bewegungs-Rubrik (Tabelle bewegungen), laufend nummeriert;
 * die Spaltenwerte stehen in bewcolvalue.
 */
@AutoProperty
@Table("bewegungen")
public class Bewegung implements Serializable, Id, MaBu {
    /**
     * Identity key, ignored by equals and hashCode.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_NUMMER", "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK", "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    /**
     * Field buckr with declared column haushalt.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_NUMMER", "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK", "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR"})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    private String buckr;

    /**
     * Up to 30 characters, the widest key field.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR_NUMMER", "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK", "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR"})
    @DB(len = 30, jdbcType = Types.VARCHAR)
    private String nummer;

    @SKey(namen = {"SKEY_MANDANT_BUCKR_NUMMER_RUBRIK", "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR"})
    @DB(len = 8, jdbcType = Types.VARCHAR)
    private String rubrik;

    /**
     * Running number as Long and BIGINT; it is a member of the longest search key only.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR"})
    @DB(jdbcType = Types.BIGINT)
    private Long lfdnr;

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

    public String getNummer() {
        return nummer;
    }

    public void setNummer(String nummer) {
        this.nummer = nummer;
    }

    public String getRubrik() {
        return rubrik;
    }

    public void setRubrik(String rubrik) {
        this.rubrik = rubrik;
    }

    public Long getLfdnr() {
        return lfdnr;
    }

    public void setLfdnr(Long lfdnr) {
        this.lfdnr = lfdnr;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares; null values are allowed.
        return Objects.hash(mandant, buckr, nummer, rubrik, lfdnr);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The getClass check means a subclass instance is never equal.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Bewegung other = (Bewegung) obj;
        // Example: rows with equal mandant, buckr, nummer and rubrik but lfdnr 1 and 2 are
        // different; Objects.equals compares the Long values by value, not by reference.
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(nummer, other.nummer) && Objects.equals(rubrik, other.rubrik) && Objects.equals(lfdnr, other.lfdnr);
    }

    @Override
    public String toString() {
        // Prints every field.
        return "Bewegung [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", nummer=" + nummer + ", rubrik=" + rubrik + ", lfdnr=" + lfdnr + "]";
    }

}
