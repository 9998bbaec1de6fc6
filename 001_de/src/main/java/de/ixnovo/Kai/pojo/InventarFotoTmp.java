/*
 * Holds one photo as raw bytes, keyed by the five fields mandant, buckr, abinummer, gangnr and
 * nummer. InventarTmp uses the same five fields, with the same SKey names and lengths. The
 * accessors only move values in and out. Identity rests on the five key fields alone, never on the
 * generated id or on the bytes.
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
 * Foto eines in einer Inventur erfassten Inventars (Tabelle inventarfototmp).
 */
@AutoProperty
@Table("inventarfototmp")
public class InventarFotoTmp implements Serializable, Id, MaBu {
    /**
     * Marked as an identity primary key and null until set. It is left out of equals and hashCode,
     * so an object without an id equals a stored one that has the same five key fields.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * First of five nested SKey levels. Each field belongs to every key whose name includes it, so
     * each key is a prefix of the longest one. For example, gangnr is only in the two longest
     * keys.
     */
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_ABINUMMER", "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR", "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    /**
     * The field and the MaBu accessors use the name buckr, while DB gives the name haushalt.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_ABINUMMER", "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR", "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER"})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    private String buckr;

    @SKey(namen = {"SKEY_MANDANT_BUCKR_ABINUMMER", "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR", "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER"})
    @DB(len = 10, jdbcType = Types.VARCHAR)
    private String abinummer;

    @SKey(namen = {"SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR", "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String gangnr;

    @SKey(namen = {"SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER"})
    @DB(len = 30, jdbcType = Types.VARCHAR)
    private String nummer;

    /**
     * Declared with length Integer.MAX_VALUE. It is not part of equals, hashCode or toString.
     */
    @DB(len = Integer.MAX_VALUE, jdbcType = Types.VARBINARY)
    private byte[] daten;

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

    public String getAbinummer() {
        return abinummer;
    }

    public void setAbinummer(String abinummer) {
        this.abinummer = abinummer;
    }

    public String getGangnr() {
        return gangnr;
    }

    public void setGangnr(String gangnr) {
        this.gangnr = gangnr;
    }

    public String getNummer() {
        return nummer;
    }

    public void setNummer(String nummer) {
        this.nummer = nummer;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller writing into it changes this
     * object's photo. setDaten keeps the passed array in the same way.
     */
    public byte[] getDaten() {
        return daten;
    }

    public void setDaten(byte[] daten) {
        this.daten = daten;
    }

    /**
     * The hash covers the five key fields only, matching equals. Two photos that differ only in id
     * or daten are equal, so a HashSet given both keeps just the first.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mandant, buckr, abinummer, gangnr, nummer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        InventarFotoTmp other = (InventarFotoTmp) obj;
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(abinummer, other.abinummer) && Objects.equals(gangnr, other.gangnr) && Objects.equals(nummer, other.nummer);
    }

    @Override
    public String toString() {
        // Leaves daten out, so printed output never contains the photo bytes.
        return "InventarFotoTmp [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer + ", gangnr=" + gangnr + ", nummer=" + nummer + "]";
    }

}
