/*
 * Holds one counting location of an inventory walk as a mutable bean whose fields carry @Table,
 * @PKey, @DB and @SKey annotations for the table mapping. The four SKey names on mandant, buckr,
 * abinummer and gangnr nest as prefixes, each longer key adding one field. equals and hashCode
 * rest on the business fields from mandant through standort3, and never on the generated id,
 * status or bemerkung. So a row read from the table and a freshly built one with the same keys
 * compare equal.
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
 * Standort (Raum) eines Inventurgangs (Tabelle raumliste) mit Zaehlstatus.
 */
@AutoProperty
@Table(name = "raumliste")
public class Raumliste implements Serializable, Id, MaBu {
    /**
     * Marked as the identity key. equals and hashCode ignore it, so an unsaved object whose id is
     * null still matches its stored twin.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_ABINUMMER", "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    @SKey(namen = {"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_ABINUMMER", "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR"})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    private String buckr;

    @SKey(namen = {"SKEY_MANDANT_BUCKR_ABINUMMER", "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR"})
    @DB(len = 10, jdbcType = Types.VARCHAR)
    private String abinummer;

    @SKey(namen = {"SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String gangnr;

    @DB(len = 10, jdbcType = Types.VARCHAR, name = "gebaeude")
    private String standort1;

    @DB(len = 4, jdbcType = Types.VARCHAR, name = "etage")
    private String standort2;

    @DB(len = 6, jdbcType = Types.VARCHAR, name = "raum")
    private String standort3;

    /**
     * This is a nullable Integer left out of equals and hashCode, so changing the count status of
     * a location never changes its hash or its equality.
     */
    @DB(jdbcType = Types.INTEGER)
    private Integer status;

    @DB(len = 100, jdbcType = Types.VARCHAR)
    private String bemerkung;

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

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getBemerkung() {
        return bemerkung;
    }

    public void setBemerkung(String bemerkung) {
        this.bemerkung = bemerkung;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, which keeps the two consistent. For
        // example, two objects that differ only in status or bemerkung hash alike and compare
        // equal.
        return Objects.hash(mandant, buckr, abinummer, gangnr, standort1, standort2, standort3);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Raumliste.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Raumliste other = (Raumliste) obj;
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(abinummer, other.abinummer) && Objects.equals(gangnr, other.gangnr) && Objects.equals(standort1, other.standort1) && Objects.equals(standort2, other.standort2) && Objects.equals(standort3, other.standort3);
    }

    @Override
    public String toString() {
        // status and bemerkung are not printed.
        return "Raumliste [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer + ", gangnr=" + gangnr + ", standort1=" + standort1 + ", standort2=" + standort2 + ", standort3=" + standort3 + "]";
    }

}
