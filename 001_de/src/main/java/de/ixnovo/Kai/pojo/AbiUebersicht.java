/*
 * Holds one row of the inventory overview: location keys and names, the inventory, pass and leader
 * attached to it, a resource id and three status codes. The fields carry @DB types and lengths,
 * but the class has no @Table and no key annotations, and no @DB here overrides a column name.
 * Identity rests on uuid alone: equals and hashCode ignore every other field, so two rows with the
 * same content but different uuids differ.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Zeile der Inventur-Uebersicht: Standort (standorte_view) mit ggf. zugeordneter Inventur, Gang und
 * Status (abiuebersicht_view). uuid ist ein zufaelliger Schluessel je Zeile.
 */
@AutoProperty
public class AbiUebersicht implements Serializable, MaBu {
    private String uuid;

    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    /**
     * Unlike in AbiBereich and AbiStamm, this buckr declares no column name.
     */
    @DB(len = 4, jdbcType = Types.VARCHAR)
    private String buckr;

    /**
     * Lengths 10, 4 and 6 for standort1 to standort3 match those on AbiBereich.
     */
    @DB(len = 10, jdbcType = Types.VARCHAR)
    private String standort1;

    @DB(len = 4, jdbcType = Types.VARCHAR)
    private String standort2;

    @DB(len = 6, jdbcType = Types.VARCHAR)
    private String standort3;

    /**
     * bezeichnung1 to bezeichnung3 each hold up to 100 characters.
     */
    @DB(len = 100, jdbcType = Types.VARCHAR)
    private String bezeichnung1;

    @DB(len = 100, jdbcType = Types.VARCHAR)
    private String bezeichnung2;

    @DB(len = 100, jdbcType = Types.VARCHAR)
    private String bezeichnung3;

    @DB(len = 10, jdbcType = Types.VARCHAR)
    private String abinummer;

    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String gangnr;

    /**
     * Declared length is 20 here, while AbiStamm declares zyklus with length 50.
     */
    @DB(len = 20, jdbcType = Types.VARCHAR)
    private String zyklus;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String inventurleiter;

    @DB(len = 8, jdbcType = Types.VARCHAR)
    private String resourceid;

    /**
     * The three status codes are boxed Integer and may be null; nothing here restricts their
     * range.
     */
    @DB(jdbcType = Types.INTEGER)
    private Integer abistatus;

    @DB(jdbcType = Types.INTEGER)
    private Integer gangstatus;

    @DB(jdbcType = Types.INTEGER)
    private Integer standortstatus;

    public String getUuid() {
        return uuid;
    }

    /**
     * Stores the value without any check, so keeping uuid unique across rows is up to the caller.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public String getBezeichnung1() {
        return bezeichnung1;
    }

    public void setBezeichnung1(String bezeichnung1) {
        this.bezeichnung1 = bezeichnung1;
    }

    public String getBezeichnung2() {
        return bezeichnung2;
    }

    public void setBezeichnung2(String bezeichnung2) {
        this.bezeichnung2 = bezeichnung2;
    }

    public String getBezeichnung3() {
        return bezeichnung3;
    }

    public void setBezeichnung3(String bezeichnung3) {
        this.bezeichnung3 = bezeichnung3;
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

    public String getZyklus() {
        return zyklus;
    }

    public void setZyklus(String zyklus) {
        this.zyklus = zyklus;
    }

    public String getInventurleiter() {
        return inventurleiter;
    }

    public void setInventurleiter(String inventurleiter) {
        this.inventurleiter = inventurleiter;
    }

    public String getResourceid() {
        return resourceid;
    }

    public void setResourceid(String resourceid) {
        this.resourceid = resourceid;
    }

    public Integer getAbistatus() {
        return abistatus;
    }

    public void setAbistatus(Integer abistatus) {
        this.abistatus = abistatus;
    }

    public Integer getGangstatus() {
        return gangstatus;
    }

    public void setGangstatus(Integer gangstatus) {
        this.gangstatus = gangstatus;
    }

    public Integer getStandortstatus() {
        return standortstatus;
    }

    public void setStandortstatus(Integer standortstatus) {
        this.standortstatus = standortstatus;
    }

    @Override
    public int hashCode() {
        // Only uuid feeds the hash, which is consistent with equals.
        return Objects.hash(uuid);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The getClass check means a subclass instance is never equal.
        if (obj == null || getClass() != obj.getClass())
            return false;
        AbiUebersicht other = (AbiUebersicht) obj;
        // Example: two rows for the same location with uuids "a" and "b" are unequal, while two
        // rows with uuid "a" are equal whatever else they hold.
        return Objects.equals(uuid, other.uuid);
    }

    @Override
    public String toString() {
        // Prints uuid, mandant, buckr, the three locations and the first two descriptions; the
        // later fields are omitted.
        return "AbiUebersicht [uuid=" + uuid + ", mandant=" + mandant + ", buckr=" + buckr + ", standort1=" + standort1 + ", standort2=" + standort2 + ", standort3=" + standort3 + ", bezeichnung1=" + bezeichnung1 + ", bezeichnung2=" + bezeichnung2 + "]";
    }

}
