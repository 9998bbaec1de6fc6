/*
 * Maps one row of table abistamm: a database-generated BIGINT id, three key fields, descriptive
 * columns and three timestamps. The key fields build three nested search keys, and the longest of
 * them is also published as a public constant. The three date fields are Timestamp in Java but are
 * declared as 8-character VARCHAR columns; each goes through TimestampConverter for the database
 * and JSONTimestampConverter for Jackson output. equals and hashCode rely on mandant, buckr and
 * abinummer only.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;
import de.ixnovo.Kai.pojo.converter.TimestampConverter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Stammsatz einer Inventur (Tabelle abistamm), Nummer JJJJ-nnnnn je Buchungskreis.
 */
@AutoProperty
@Table(name = "abistamm")
public class AbiStamm implements Serializable, Id, MaBu {
    public static final String SKEY_MANDANT_BUCKR_ABINUMMER = "SKEY_MANDANT_BUCKR_ABINUMMER";

    /**
     * Identity primary key; it is not part of equals or hashCode.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_ABINUMMER"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    /**
     * Declared column haushalt, not buckr.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_ABINUMMER"})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    private String buckr;

    @SKey(namen = {"SKEY_MANDANT_BUCKR_ABINUMMER"})
    @DB(len = 10, jdbcType = Types.VARCHAR)
    private String abinummer;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String bezeichnung;

    /**
     * Boxed types here and for ersterf let the field hold null as well as a value.
     */
    @DB(jdbcType = Types.INTEGER)
    private Integer status;

    @DB(jdbcType = Types.BOOLEAN)
    private Boolean ersterf;

    @DB(len = 8, jdbcType = Types.VARCHAR, converter = TimestampConverter.class)
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumzugang;

    @DB(len = 8, jdbcType = Types.VARCHAR, converter = TimestampConverter.class)
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumstart;

    @DB(len = 8, jdbcType = Types.VARCHAR, converter = TimestampConverter.class)
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumende;

    /**
     * zyklus and inventurleiter are free strings of up to 50 characters.
     */
    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String zyklus;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String inventurleiter;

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

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Boolean getErsterf() {
        return ersterf;
    }

    public void setErsterf(Boolean ersterf) {
        this.ersterf = ersterf;
    }

    public Timestamp getDatumzugang() {
        return datumzugang;
    }

    public void setDatumzugang(Timestamp datumzugang) {
        this.datumzugang = datumzugang;
    }

    public Timestamp getDatumstart() {
        return datumstart;
    }

    public void setDatumstart(Timestamp datumstart) {
        this.datumstart = datumstart;
    }

    public Timestamp getDatumende() {
        return datumende;
    }

    public void setDatumende(Timestamp datumende) {
        this.datumende = datumende;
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

    @Override
    public int hashCode() {
        // Three-field hash that matches equals; Objects.hash handles null fields.
        return Objects.hash(mandant, buckr, abinummer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The getClass comparison keeps subclass instances unequal to an AbiStamm.
        if (obj == null || getClass() != obj.getClass())
            return false;
        AbiStamm other = (AbiStamm) obj;
        // Example: two instances with equal mandant, buckr and abinummer but a different
        // bezeichnung or status are equal.
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(abinummer, other.abinummer);
    }

    @Override
    public String toString() {
        // Shows id, the keys, bezeichnung, status, ersterf and datumzugang; datumstart, datumende,
        // zyklus and inventurleiter are not printed.
        return "AbiStamm [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer + ", bezeichnung=" + bezeichnung + ", status=" + status + ", ersterf=" + ersterf + ", datumzugang=" + datumzugang + "]";
    }

}
