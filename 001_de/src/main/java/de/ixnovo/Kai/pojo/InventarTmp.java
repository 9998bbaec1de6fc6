/*
 * Carries one record captured during an inventory count, with the same five-part key (mandant,
 * buckr, abinummer, gangnr, nummer) as InventarFotoTmp. It adds text, location, date, quantity and
 * flag fields. Each field's DB annotation gives its type and length and, where it differs, the
 * column name. Dates are declared as 8-character text and flags as 1-character text, each through
 * a converter class. The accessors read and write fields without checks, so lengths and formats
 * are not enforced here. Equality and hashing use only the key.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.BooleanConverter;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;
import de.ixnovo.Kai.pojo.converter.TimestampConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * In einer Inventur (mobil) erfasster Inventarstand (Tabelle inventartmp), je Gang und Nummer;
 * Felder wie Inventar.
 */
@AutoProperty
@Table(name = "inventartmp")
public class InventarTmp implements Serializable, Id, MaBu {
    /**
     * Identity primary key, null until assigned. It is excluded from equals and hashCode, so it
     * never decides whether two records are the same.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * The keys nest as in InventarFotoTmp. SKEY_MANDANT uses mandant alone, and each longer key
     * adds the next field, down to nummer.
     */
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_ABINUMMER", "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR", "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    /**
     * Column haushalt, but the field and the MaBu accessors use the name buckr.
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
     * Plain 50-character text. It carries no SKey, so it belongs to none of the keys above.
     */
    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String fremdschluessel;

    /**
     * haupttyp and untertyp are both three-character codes held as plain Strings, with no
     * converter or check.
     */
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String haupttyp;

    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String untertyp;

    @DB(len = 10, jdbcType = Types.VARCHAR)
    private String orgeinheit;

    @DB(len = 4, jdbcType = Types.VARCHAR)
    private String bereich;

    /**
     * Column invMuster keeps its capital M, while the field name is all lower case.
     */
    @DB(len = 30, jdbcType = Types.VARCHAR, name = "invMuster")
    private String invmuster;

    /**
     * Column bezeichnung, up to 50 characters. It is the only non-key field besides id that
     * toString prints.
     */
    @DB(len = 50, jdbcType = Types.VARCHAR, name = "bezeichnung")
    private String bez;

    /**
     * Column beschreibung. At 255 characters it is the widest VARCHAR in this class.
     */
    @DB(len = 255, jdbcType = Types.VARCHAR, name = "beschreibung")
    private String beschreib;

    /**
     * standort1 to standort3 map to the columns gebaeude, etage and raum, with lengths 10, 4 and
     * 6. Search for these column names when matching SQL.
     */
    @DB(len = 10, jdbcType = Types.VARCHAR, name = "gebaeude")
    private String standort1;

    @DB(len = 4, jdbcType = Types.VARCHAR, name = "etage")
    private String standort2;

    @DB(len = 6, jdbcType = Types.VARCHAR, name = "raum")
    private String standort3;

    /**
     * A one-character indicator kept as a String. Unlike the Boolean fields, it does not go
     * through BooleanConverter, so its values are not restricted here.
     */
    @DB(len = 1, jdbcType = Types.VARCHAR, name = "kzAbgang")
    private String kzabgang;

    /**
     * Held as a Timestamp in Java but declared as 8-character VARCHAR. TimestampConverter handles
     * the database side and JSONTimestampConverter handles JSON. All five Timestamp fields carry
     * this same pair of annotations.
     */
    @DB(len = 8, jdbcType = Types.VARCHAR, converter = TimestampConverter.class, name = "datumZugang")
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumzugang;

    @DB(len = 8, jdbcType = Types.VARCHAR, converter = TimestampConverter.class, name = "datumAbgang")
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumabgang;

    /**
     * Quantity declared DECIMAL with len 15 and scale 2, the usual DECIMAL(15,2) shape of two
     * digits after the point.
     */
    @DB(jdbcType = Types.DECIMAL, len = 15, scale = 2)
    private BigDecimal menge;

    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String einheit;

    /**
     * Boolean stored as a one-character VARCHAR through BooleanConverter. The boxed type can also
     * be null.
     */
    @DB(jdbcType = Types.VARCHAR, len = 1, converter = BooleanConverter.class)
    private Boolean noaanlbu;

    /**
     * Column aapplid, field applid.
     */
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "aapplid")
    private String applid;

    @DB(len = 40, jdbcType = Types.VARCHAR)
    private String anlkey;

    @DB(jdbcType = Types.VARCHAR, len = 1, converter = BooleanConverter.class)
    private Boolean iskoppelnummer;

    /**
     * CLOB with no length, for text longer than any VARCHAR column here allows.
     */
    @DB(jdbcType = Types.CLOB)
    private String freeitemsdata;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String grundabgang;

    @DB(len = 18, jdbcType = Types.VARCHAR)
    private String batchnum;

    /**
     * Column datumletzteinvent is shorter than the field name datumletzteinventur.
     */
    @DB(len = 8, jdbcType = Types.VARCHAR, converter = TimestampConverter.class, name = "datumletzteinvent")
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumletzteinventur;

    @DB(len = 8, jdbcType = Types.VARCHAR, converter = TimestampConverter.class)
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumerfassung;

    /**
     * datumstatusaenderung and useridstatusaenderung are set separately; nothing in this class
     * keeps them in step.
     */
    @DB(len = 8, jdbcType = Types.VARCHAR, converter = TimestampConverter.class)
    @JsonSerialize(using = JSONTimestampConverter.class)
    private Timestamp datumstatusaenderung;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String useridstatusaenderung;

    /**
     * A flag of the same one-character Boolean form as noaanlbu and iskoppelnummer.
     */
    @DB(jdbcType = Types.VARCHAR, len = 1, converter = BooleanConverter.class)
    private Boolean withfoto;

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

    public String getFremdschluessel() {
        return fremdschluessel;
    }

    public void setFremdschluessel(String fremdschluessel) {
        this.fremdschluessel = fremdschluessel;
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

    public String getInvmuster() {
        return invmuster;
    }

    public void setInvmuster(String invmuster) {
        this.invmuster = invmuster;
    }

    public String getBez() {
        return bez;
    }

    public void setBez(String bez) {
        this.bez = bez;
    }

    public String getBeschreib() {
        return beschreib;
    }

    public void setBeschreib(String beschreib) {
        this.beschreib = beschreib;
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

    public String getKzabgang() {
        return kzabgang;
    }

    public void setKzabgang(String kzabgang) {
        this.kzabgang = kzabgang;
    }

    /**
     * Returns the stored Timestamp itself. Timestamp is mutable, so calling setTime on the result
     * changes this record; the same holds for every Timestamp getter.
     */
    public Timestamp getDatumzugang() {
        return datumzugang;
    }

    public void setDatumzugang(Timestamp datumzugang) {
        this.datumzugang = datumzugang;
    }

    public Timestamp getDatumabgang() {
        return datumabgang;
    }

    public void setDatumabgang(Timestamp datumabgang) {
        this.datumabgang = datumabgang;
    }

    public BigDecimal getMenge() {
        return menge;
    }

    public void setMenge(BigDecimal menge) {
        this.menge = menge;
    }

    public String getEinheit() {
        return einheit;
    }

    public void setEinheit(String einheit) {
        this.einheit = einheit;
    }

    /**
     * Boxed Boolean that returns null when unset. Using it directly in a condition then throws
     * NullPointerException on unboxing, whereas Boolean.TRUE.equals treats null as false.
     */
    public Boolean getNoaanlbu() {
        return noaanlbu;
    }

    public void setNoaanlbu(Boolean noaanlbu) {
        this.noaanlbu = noaanlbu;
    }

    public String getApplid() {
        return applid;
    }

    public void setApplid(String applid) {
        this.applid = applid;
    }

    public String getAnlkey() {
        return anlkey;
    }

    public void setAnlkey(String anlkey) {
        this.anlkey = anlkey;
    }

    public Boolean getIskoppelnummer() {
        return iskoppelnummer;
    }

    public void setIskoppelnummer(Boolean iskoppelnummer) {
        this.iskoppelnummer = iskoppelnummer;
    }

    public String getFreeitemsdata() {
        return freeitemsdata;
    }

    public void setFreeitemsdata(String freeitemsdata) {
        this.freeitemsdata = freeitemsdata;
    }

    public String getGrundabgang() {
        return grundabgang;
    }

    public void setGrundabgang(String grundabgang) {
        this.grundabgang = grundabgang;
    }

    public String getBatchnum() {
        return batchnum;
    }

    public void setBatchnum(String batchnum) {
        this.batchnum = batchnum;
    }

    public Timestamp getDatumletzteinventur() {
        return datumletzteinventur;
    }

    public void setDatumletzteinventur(Timestamp datumletzteinventur) {
        this.datumletzteinventur = datumletzteinventur;
    }

    public Timestamp getDatumerfassung() {
        return datumerfassung;
    }

    public void setDatumerfassung(Timestamp datumerfassung) {
        this.datumerfassung = datumerfassung;
    }

    public Timestamp getDatumstatusaenderung() {
        return datumstatusaenderung;
    }

    public void setDatumstatusaenderung(Timestamp datumstatusaenderung) {
        this.datumstatusaenderung = datumstatusaenderung;
    }

    public String getUseridstatusaenderung() {
        return useridstatusaenderung;
    }

    public void setUseridstatusaenderung(String useridstatusaenderung) {
        this.useridstatusaenderung = useridstatusaenderung;
    }

    /**
     * Same null rule as getNoaanlbu.
     */
    public Boolean getWithfoto() {
        return withfoto;
    }

    public void setWithfoto(Boolean withfoto) {
        this.withfoto = withfoto;
    }

    /**
     * Hash and equality cover the five key fields only. Two records with the same key but a
     * different bez or menge are equal, so a Set or Map of InventarTmp holds one entry per key.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mandant, buckr, abinummer, gangnr, nummer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Requires an exact class match, so a subclass instance with the same key values is not
        // equal.
        if (obj == null || getClass() != obj.getClass())
            return false;
        InventarTmp other = (InventarTmp) obj;
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(abinummer, other.abinummer) && Objects.equals(gangnr, other.gangnr) && Objects.equals(nummer, other.nummer);
    }

    @Override
    public String toString() {
        // Prints id, the key fields and bez only; all other fields stay out of the output.
        return "InventarTmp [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer + ", gangnr=" + gangnr + ", nummer=" + nummer + ", bez=" + bez + "]";
    }

}
