/*
 * Models a room entry below a floor, mapped by annotations to its table, with a class-level @Excel
 * that names the sheet. The SKey names nest from mandant down to standort3, and equals and
 * hashCode use only those five key fields. Two extra constructors turn a building or a floor into
 * an object of this type by copying its keys, description and foreign key. The lower levels stay
 * null, and the id is never copied.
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
 * Standort der dritten Ebene (Raum) eines Standorts 2 (Etage), Tabelle raeume. Der Excel-Export
 * der Standorte fuehrt alle drei Ebenen als Standort3-Zeilen (leere Ebenen bleiben leer).
 */
@AutoProperty
@Table(name = "raeume")
@Excel("Standorte")
public class Standort3 implements Serializable, Id, MaBu {
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * mandant appears in all five SKey names, and each deeper field in one fewer, matching its
     * level.
     */
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_S1", "SKEY_MANDANT_BUCKR_S1_S2", "SKEY_MANDANT_BUCKR_S1_S2_S3"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    @SKey(namen = {"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_S1", "SKEY_MANDANT_BUCKR_S1_S2", "SKEY_MANDANT_BUCKR_S1_S2_S3"})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    private String buckr;

    @SKey(namen = {"SKEY_MANDANT_BUCKR_S1", "SKEY_MANDANT_BUCKR_S1_S2", "SKEY_MANDANT_BUCKR_S1_S2_S3"})
    @DB(len = 10, jdbcType = Types.VARCHAR, name = "gebaeude")
    @Excel(upperCase = true)
    private String standort1;

    @SKey(namen = {"SKEY_MANDANT_BUCKR_S1_S2", "SKEY_MANDANT_BUCKR_S1_S2_S3"})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "etage")
    @Excel(upperCase = true)
    private String standort2;

    /**
     * No converting constructor fills this field, so it is null in every row built from a building
     * or a floor.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR_S1_S2_S3"})
    @DB(len = 6, jdbcType = Types.VARCHAR, name = "raum")
    @Excel(upperCase = true)
    private String standort3;

    @DB(len = 100, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnung;

    @DB(len = 50, jdbcType = Types.VARCHAR)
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

    public String getStandort1() {
        return standort1;
    }

    public void setStandort1(String standort1) {
        this.standort1 = standort1;
    }

    public String getStandort2() {
        return standort2;
    }

    public void setStandort2(String standort2) {
        this.standort2 = standort2;
    }

    public String getStandort3() {
        return standort3;
    }

    public void setStandort3(String standort3) {
        this.standort3 = standort3;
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

    public Standort3() {
    }

    /** Zeile fuer einen Standort 1 (Ebenen 2 und 3 leer) */
    public Standort3(Standort1 standort1) {
        // The values are copied without null checks. A null standort1 argument throws
        // NullPointerException on the first getter call.
        this.mandant = standort1.getMandant();
        this.buckr = standort1.getBuckr();
        this.standort1 = standort1.getStandort1();
        this.bezeichnung = standort1.getBezeichnung();
        this.fremdschluessel = standort1.getFremdschluessel();
    }

    /** Zeile fuer einen Standort 2 (Ebene 3 leer) */
    public Standort3(Standort2 standort2) {
        // Unlike the Standort2(Standort1) constructor, this one also takes over the description
        // and the foreign key.
        this.mandant = standort2.getMandant();
        this.buckr = standort2.getBuckr();
        this.standort1 = standort2.getStandort1();
        this.standort2 = standort2.getStandort2();
        this.bezeichnung = standort2.getBezeichnung();
        this.fremdschluessel = standort2.getFremdschluessel();
    }

    @Override
    public int hashCode() {
        // Null levels hash as null. So a row converted from a floor with keys M, B, G and E, and
        // with standort3 null, equals any other row with the same four keys and a null standort3.
        // It never equals a room row whose standort3 is set.
        return Objects.hash(mandant, buckr, standort1, standort2, standort3);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // A Standort2 with matching keys does not equal a converted Standort3, because the classes
        // differ.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Standort3 other = (Standort3) obj;
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(standort1, other.standort1) && Objects.equals(standort2, other.standort2) && Objects.equals(standort3, other.standort3);
    }

    @Override
    public String toString() {
        // Prints id as null for converted rows, because neither converting constructor copies the
        // id.
        return "Standort3 [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", standort1=" + standort1 + ", standort2=" + standort2 + ", standort3=" + standort3 + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
    }

}
