/*
 * Maps one row of table abibereich through field annotations: a database-generated BIGINT id, four
 * string key fields and nine selection columns. The key fields form a chain of four named search
 * keys, each adding one field to the one before, from mandant alone up to mandant, buckr,
 * abinummer and bernummer. Equality and hashing use exactly those four key fields and not id, so
 * two instances with different ids but equal keys are equal.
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
 * Bereich einer Inventur (Tabelle abibereich): Auswahl der Inventare nach Standort, Organisation,
 * Typ oder Formel.
 */
@AutoProperty
@Table(name = "abibereich")
public class AbiBereich implements Serializable, Id, MaBu {
    /**
     * Identity primary key; it stays null until something assigns it, and equals ignores it.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * Member of all four search keys; the array lists them from the shortest key to the longest.
     */
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_ABINUMMER", "SKEY_MANDANT_BUCKR_ABINUMMER_BERNUMMER"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    /**
     * Java name buckr with declared column haushalt; it belongs to the three longer search keys.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_ABINUMMER", "SKEY_MANDANT_BUCKR_ABINUMMER_BERNUMMER"})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    private String buckr;

    /**
     * Declared length 10; it belongs to the last two search keys.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR_ABINUMMER", "SKEY_MANDANT_BUCKR_ABINUMMER_BERNUMMER"})
    @DB(len = 10, jdbcType = Types.VARCHAR)
    private String abinummer;

    /**
     * Only in the longest key, SKEY_MANDANT_BUCKR_ABINUMMER_BERNUMMER, whose four fields also
     * drive equals and hashCode.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR_ABINUMMER_BERNUMMER"})
    @DB(len = 4, jdbcType = Types.VARCHAR)
    private String bernummer;

    /**
     * standort1 to standort3 are declared with columns gebaeude, etage and raum and lengths 10, 4
     * and 6.
     */
    @DB(len = 10, jdbcType = Types.VARCHAR, name = "gebaeude")
    private String standort1;

    @DB(len = 4, jdbcType = Types.VARCHAR, name = "etage")
    private String standort2;

    @DB(len = 6, jdbcType = Types.VARCHAR, name = "raum")
    private String standort3;

    @DB(len = 10, jdbcType = Types.VARCHAR)
    private String orgeinheit;

    @DB(len = 4, jdbcType = Types.VARCHAR)
    private String bereich;

    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String haupttyp;

    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String untertyp;

    /**
     * The longest column here, up to 255 characters, held as a plain string.
     */
    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String formel;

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

    public String getBernummer() {
        return bernummer;
    }

    public void setBernummer(String bernummer) {
        this.bernummer = bernummer;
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

    public String getOrgeinheit() {
        return orgeinheit;
    }

    public void setOrgeinheit(String orgeinheit) {
        this.orgeinheit = orgeinheit;
    }

    public String getBereich() {
        return bereich;
    }

    public void setBereich(String bereich) {
        this.bereich = bereich;
    }

    public String getHaupttyp() {
        return haupttyp;
    }

    public void setHaupttyp(String haupttyp) {
        this.haupttyp = haupttyp;
    }

    public String getUntertyp() {
        return untertyp;
    }

    public void setUntertyp(String untertyp) {
        this.untertyp = untertyp;
    }

    public String getFormel() {
        return formel;
    }

    public void setFormel(String formel) {
        this.formel = formel;
    }

    /**
     * Hashes the same four fields that equals compares, which keeps the two consistent;
     * Objects.hash accepts null fields.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mandant, buckr, abinummer, bernummer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to an AbiBereich.
        if (obj == null || getClass() != obj.getClass())
            return false;
        AbiBereich other = (AbiBereich) obj;
        // Objects.equals counts two nulls as equal, so two instances whose four keys are all null
        // are equal.
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(abinummer, other.abinummer) && Objects.equals(bernummer, other.bernummer);
    }

    @Override
    public String toString() {
        // Prints id, the four keys and the three location fields; the organisation, type and
        // formula fields are omitted.
        return "AbiBereich [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer + ", bernummer=" + bernummer + ", standort1=" + standort1 + ", standort2=" + standort2 + ", standort3=" + standort3 + "]";
    }

}
