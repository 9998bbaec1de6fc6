/*
 * Models a floor entry below a building, mapped by annotations to its table and marked with @Excel
 * on its key and description fields. The SKey names nest from mandant down to standort2. equals
 * and hashCode use exactly those four key fields, so id, bezeichnung and fremdschluessel do not
 * affect identity. The constructor that takes a Standort1 fills in the parent keys, so a new floor
 * needs only standort2 and its description.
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
 * Standort der zweiten Ebene (Etage) eines Standorts 1 (Gebaeude), Tabelle etagen.
 */
@AutoProperty
@Table(name = "etagen")
public class Standort2 implements Serializable, Id, MaBu {
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_S1", "SKEY_MANDANT_BUCKR_S1_S2"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    @SKey(namen = {"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_S1", "SKEY_MANDANT_BUCKR_S1_S2"})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    private String buckr;

    @SKey(namen = {"SKEY_MANDANT_BUCKR_S1", "SKEY_MANDANT_BUCKR_S1_S2"})
    @DB(len = 10, jdbcType = Types.VARCHAR, name = "gebaeude")
    @Excel(upperCase = true)
    private String standort1;

    @SKey(namen = {"SKEY_MANDANT_BUCKR_S1_S2"})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "etage")
    @Excel(upperCase = true)
    private String standort2;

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

    /**
     * The no-argument constructor leaves every field null.
     */
    public Standort2() {
    }

    /**
     * Copies mandant, buckr and standort1 from the parent. standort2, bezeichnung and
     * fremdschluessel stay null, unlike the Standort1 constructor of Standort3, which also copies
     * those two. A null argument throws NullPointerException on the first getter call.
     */
    public Standort2(Standort1 standort1) {
        this.mandant = standort1.getMandant();
        this.buckr = standort1.getBuckr();
        this.standort1 = standort1.getStandort1();
    }

    @Override
    public int hashCode() {
        // For example, two floors with keys 001, 1000, A and EG are equal and hash alike even when
        // their ids differ.
        return Objects.hash(mandant, buckr, standort1, standort2);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The getClass check keeps a Standort2 from ever equalling a Standort3 that has the same
        // keys.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Standort2 other = (Standort2) obj;
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(standort1, other.standort1) && Objects.equals(standort2, other.standort2);
    }

    @Override
    public String toString() {
        return "Standort2 [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", standort1=" + standort1 + ", standort2=" + standort2 + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
    }

}
