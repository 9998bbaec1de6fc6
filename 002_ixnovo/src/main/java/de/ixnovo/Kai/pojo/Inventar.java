/*
 * Inventar holds one inventory item as a serializable bean whose field annotations record the view
 * name inventar_view, the JDBC type, length and column name of each column, an Excel caption and
 * the key groups a field belongs to. The triple mandant, buckr and nummer is both the key group
 * SKEY_MANDANT_BUCKR_NUMMER and the whole basis of equals and hashCode, while the generated id
 * takes no part in equality. Each field has a plain getter and setter. A few extra getters return
 * the same values under the column names bezeichnung, haushalt, gebaeude, etage and raum.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.BooleanConverter;
import de.ixnovo.Kai.pojo.converter.TimestampConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

/**
 * <p>
 * Inventsaetze sind Assets, Geräte, Sachanlagen, ... die verwaltet werden.
 * </p>
 */
@AutoProperty
@Table(name = "inventar_view")
public class Inventar implements Serializable, Id, MaBu {

	public static final transient String SKEY_MANDANT_BUCKR_NUMMER = "SKEY_MANDANT_BUCKR_NUMMER";
	/**
	 * Groups mandant, buckr and orgeinheit. The string value ends in ORGEINHEIT, unlike the
	 * constant's name, so code that compares key names as strings must use the value, not the
	 * constant's name.
	 */
	public static final transient String SKEY_MANDANT_BUCKR_OE = "SKEY_MANDANT_BUCKR_ORGEINHEIT";

    /**
     * Marked as an identity key and mapped as BIGINT. Because equals and hashCode ignore id, an
     * object not yet stored (id null) and a stored one with the same mandant, buckr and nummer
     * compare equal.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * 3-stelliger Mandantenschlüssel.
     */
    @SKey(namen = {"SKEY_MANDANT",
            "SKEY_MANDANT_BUCKR",
            SKEY_MANDANT_BUCKR_NUMMER,
            SKEY_MANDANT_BUCKR_OE})
    @DB(jdbcType = Types.VARCHAR, len = 3)
    @Excel(caption = "Mandant")
    private String mandant;

    /**
     * 4-stelliger Haushaltsschlüssel.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR",
            SKEY_MANDANT_BUCKR_NUMMER,
            SKEY_MANDANT_BUCKR_OE})
    @Excel(caption = "Buchungskreis")
    @DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
    private String buckr;

    /**
     * nummer belongs only to the mandant/buckr/nummer key group, so it identifies an item only
     * together with those two fields.
     */
    @SKey(namen = {SKEY_MANDANT_BUCKR_NUMMER})
    @DB(jdbcType = Types.VARCHAR, len = 30)
    @Excel(caption = "Inventarnummer")
    private String nummer;

    /**
     * Zusätzlicher, fremder Schlüssel
     */
    @DB(jdbcType = Types.VARCHAR, len = 50)
    @Excel(caption = "Fremdschlüssel")
    private String fremdschluessel;

    /**
     * Klassifizierungsschlüssel 1. Ebene
     */
    @DB(jdbcType = Types.VARCHAR, len = 3)
    @Excel(caption = "Haupttyp")
    private String haupttyp;

    /**
     * Klassifizierungsschlüssel 2. Ebene
     */
    @DB(jdbcType = Types.VARCHAR, len = 3)
    @Excel(caption = "Untertyp")
    private String untertyp;

    /**
     * Kostenstelle, Organisationseinheit
     */
    @SKey(namen = {SKEY_MANDANT_BUCKR_OE})
    @DB(jdbcType = Types.VARCHAR, len = 10)
    @Excel(caption = "Org.-Einheit")
    private String orgeinheit;

    /**
     * Untergeordnete Einheit
     */
    @DB(jdbcType = Types.VARCHAR, len = 4)
    @Excel(caption = "U.-Einheit")
    private String bereich;

    /**
     * Inventarmuster
     */
    @DB(jdbcType = Types.VARCHAR, len = 30)
    @Excel(caption = "Muster")
    private String invmuster;

    /**
     * Bezeichnung
     */
    @DB(jdbcType = Types.VARCHAR, len = 50, name = "bezeichnung")
    @Excel(caption = "Bezeichnung")
    private String bez;

    /**
     * Zusatzinfo
     */
    @DB(jdbcType = Types.VARCHAR, len = 255, name = "beschreibung")
    @Excel(caption = "Beschreibung")
    private String beschreib;

    /**
     * Standort der Anlage
     */
    @DB(jdbcType = Types.VARCHAR, len = 10, name = "gebaeude")
    @Excel(caption = "Gebäude")
    private String standort1;

    /**
     * Standort der Anlage
     */
    @DB(jdbcType = Types.VARCHAR, len = 4, name = "etage")
    @Excel(caption = "Etage")
    private String standort2;

    /**
     * Standort der Anlage
     */
    @DB(jdbcType = Types.VARCHAR, len = 6, name = "raum")
    @Excel(caption = "Raum")
    private String standort3;

    /**
     * Kennzeichen für den Abgang
     */
    @DB(jdbcType = Types.VARCHAR, len = 1)
    @Excel(caption = "Abgang")
    private String kzabgang;

    /**
     * Datum für den Zuwachs des Inventars
     */
    @DB(jdbcType = Types.VARCHAR, len = 8, converter = TimestampConverter.class)
    @Excel(caption = "Datum Zugang", outputFormatString = "dd.MM.yyyy")
    private Timestamp datumzugang;

    /**
     * Datum für den Abgang des Inventars
     */
    @DB(jdbcType = Types.VARCHAR, len = 8, converter = TimestampConverter.class)
    @Excel(caption = "Datum Abgang", outputFormatString = "dd.MM.yyyy")
    private Timestamp datumabgang;

    /**
     * Menge
     */
    @DB(jdbcType = Types.DECIMAL)
    @Excel(caption = "Menge", outputFormatString = "#,##0.00")
    private BigDecimal menge;

    /**
     * Einheit der Menge
     */
    @DB(jdbcType = Types.VARCHAR, len = 3)
    @Excel(caption = "Einheit")
    private String einheit;

    /**
     * Kennzeichen, dass keine Anlagenbuchung erfolgt.
     */
    @DB(jdbcType = Types.VARCHAR, converter = BooleanConverter.class)
    @Excel(caption = "Keine Anl.")
    private Boolean noaanlbu;

    /**
     * ID einer Bewegungsart im Anlagenwesen
     */
    @DB(jdbcType = Types.VARCHAR, len = 4, name = "aapplid")
    @Excel(caption = "Anlbu-ID")
    private String applid;

    /**
     * Der Schlüssel für die Anlagenbuchhaltung
     */
    @DB(jdbcType = Types.VARCHAR, len = 40)
    @Excel(caption = "Anlage")
    private String anlkey;

    /**
     * Batch-Nummer
     */
    @DB(jdbcType = Types.VARCHAR, len = 18)
    @Excel(caption = "Batch-Nummer")
    private String batchnum;

    /**
     * Kennzeichen, ob das Inventar eine Koppelnummer ist
     */
    @DB(jdbcType = Types.VARCHAR, converter = BooleanConverter.class)
    @Excel(caption = "Koppelnummer")
    private Boolean iskoppelnummer;

    /**
     * Mapped to a CLOB column but given no Excel caption, and it is the one field that toString
     * leaves out.
     */
    @DB(jdbcType = Types.CLOB)
    private String freeitemsdata;

    /**
     * Freitext für den Abgangsgrund
     */
    @DB(jdbcType = Types.VARCHAR, len = 50)
    @Excel(caption = "Grund Abgang")
    private String grundabgang;

    /**
     * Nummer der Inventur-Aktion
     */
    @DB(jdbcType = Types.VARCHAR, len = 10)
    @Excel(caption = "Inventur")
    private String abinummer;

    /**
     * Datum der letzten Inventur-Aktion
     */
    @DB(jdbcType = Types.VARCHAR, len = 8, name = "datumletzteinvent", converter = TimestampConverter.class)
    @Excel(caption = "Datum letzte Inventur", outputFormatString = "dd.MM.yyyy")
    private Timestamp datumletzteinventur;

    /**
     * Like the other date fields, the column is an 8-character VARCHAR and the converter attribute
     * names TimestampConverter for the mapping. The Excel output shows it in dd.MM.yyyy form.
     */
    @DB(jdbcType = Types.VARCHAR, len = 8, converter = TimestampConverter.class)
    @Excel(caption = "Datum Erfassung", outputFormatString = "dd.MM.yyyy")
    private Timestamp datumerfassung;

    /**
     * Set together with useridstatusaenderung below, which records who made the status change this
     * date belongs to.
     */
    @DB(jdbcType = Types.VARCHAR, len = 8, converter = TimestampConverter.class)
    @Excel(caption = "Datum Statusänderung", outputFormatString = "dd.MM.yyyy")
    private Timestamp datumstatusaenderung;

    /**
     * Benutzerkennung, die den Status zuletzt veraendert hat
     */
    @DB(jdbcType = Types.VARCHAR, len = 50)
    @Excel(caption = "Benutzer Statusänderung")
    private String useridstatusaenderung;

    /**
     * The VARCHAR column is mapped through BooleanConverter and, unlike the string columns, has no
     * len. Being a Boolean wrapper, the value may be null, so callers must check before unboxing.
     */
    @DB(jdbcType = Types.VARCHAR, converter = BooleanConverter.class)
    @Excel(caption = "Mit Foto")
    private Boolean withfoto;

    private String historycomment;

    /**
     * Hilfsfeld mit einem Fehler zu diesem Objekt; nicht null bedeutet fehlerbehaftet
     */
    private String finamewitherror;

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

    /**
     * Returns the field mapped to the column haushalt. getHaushalt at the end of the class returns
     * the same value.
     */
    @Override
    public String getBuckr() {
        return buckr;
    }

    @Override
    public void setBuckr(String haushalt) {
        this.buckr = haushalt;
    }

    public String getNummer() {
        return nummer;
    }

    /**
     * nummer, mandant and buckr feed hashCode, so changing any of them while the object sits in a
     * HashSet or is a HashMap key leaves it filed under its old hash, where lookups no longer find
     * it.
     */
    public void setNummer(String invnummer) {
        this.nummer = invnummer;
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

    public void setOrgeinheit(String koststelle) {
        this.orgeinheit = koststelle;
    }

    public String getBereich() {
        return bereich;
    }

    public void setBereich(String orgeinheiten) {
        this.bereich = orgeinheiten;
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

    /**
     * Returns the same value as getBez, under the name of the bez field's database column.
     */
    public String getBezeichnung() {
        return getBez();
    }

    public void setBez(String bezeichnung) {
        this.bez = bezeichnung;
    }

    public String getBeschreib() {
        return beschreib;
    }

    public void setBeschreib(String beschreibung) {
        this.beschreib = beschreibung;
    }

    /**
     * standort1 to standort3 map to the columns gebaeude, etage and raum. The deprecated getters
     * at the end return them under those names.
     */
    public String getStandort1() {
        return standort1;
    }

    public void setStandort1(String town) {
        this.standort1 = town;
    }

    public String getStandort2() {
        return standort2;
    }

    public void setStandort2(String standort) {
        this.standort2 = standort;
    }

    public String getStandort3() {
        return standort3;
    }

    public void setStandort3(String standort) {
        this.standort3 = standort;
    }

    public String getKzabgang() {
        return kzabgang;
    }

    public void setKzabgang(String kzabgang) {
        this.kzabgang = kzabgang;
    }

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

    /**
     * Stored as DECIMAL. The Excel format #,##0.00 groups thousands and always shows two decimals,
     * so 1234.5 appears as 1,234.50 in a locale using comma grouping and a point decimal.
     */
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
     * Boolean wrapper mapped through BooleanConverter, so null is possible in addition to true and
     * false.
     */
    public Boolean getNoaanlbu() {
        return noaanlbu;
    }

    public void setNoaanlbu(Boolean noaanlbu) {
        this.noaanlbu = noaanlbu;
    }

    /**
     * The field is named applid, but the column it maps to is aapplid.
     */
    public String getApplid() {
        return applid;
    }

    public void setApplid(String aapplid) {
        this.applid = aapplid;
    }

    public String getAnlkey() {
        return anlkey;
    }

    public void setAnlkey(String anlkey) {
        this.anlkey = anlkey;
    }

    public String getBatchnum() {
        return batchnum;
    }

    public void setBatchnum(String keyword) {
        this.batchnum = keyword;
    }

    public Boolean getIskoppelnummer() {
        return iskoppelnummer;
    }

    public void setIskoppelnummer(Boolean isKoppel) {
        this.iskoppelnummer = isKoppel;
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

    public void setGrundabgang(String grundab) {
        this.grundabgang = grundab;
    }

    public String getAbinummer() {
        return abinummer;
    }

    public void setAbinummer(String intcode) {
        this.abinummer = intcode;
    }

    public Timestamp getDatumletzteinventur() {
        return datumletzteinventur;
    }

    public void setDatumletzteinventur(Timestamp invdate) {
        this.datumletzteinventur = invdate;
    }

    public Timestamp getDatumerfassung() {
        return datumerfassung;
    }

    public void setDatumerfassung(Timestamp veraend) {
        this.datumerfassung = veraend;
    }

    public Timestamp getDatumstatusaenderung() {
        return datumstatusaenderung;
    }

    public void setDatumstatusaenderung(Timestamp statusdate) {
        this.datumstatusaenderung = statusdate;
    }

    public String getUseridstatusaenderung() {
        return useridstatusaenderung;
    }

    public void setUseridstatusaenderung(String statususer) {
        this.useridstatusaenderung = statususer;
    }

    public Boolean getWithfoto() {
        return withfoto;
    }

    public void setWithfoto(Boolean withfoto) {
        this.withfoto = withfoto;
    }

    public String getHistorycomment() {
        return historycomment;
    }

    public void setHistorycomment(String historycomment) {
        this.historycomment = historycomment;
    }

    public String getFinamewitherror() {
        return finamewitherror;
    }

    public void setFinamewitherror(String finamewitherror) {
        this.finamewitherror = finamewitherror;
    }

    /**
     * Folds buckr, mandant and nummer in that order with multiplier 31, counting null as 0. With
     * all three null: 31*1 = 31, then 31*31 = 961, then 961*31 = 29791. This matches equals, which
     * compares the same three fields.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        result = prime * result + ((nummer == null) ? 0 : nummer.hashCode());
        return result;
    }

    /**
     * Two objects are equal when they have exactly the same runtime class and null-safely equal
     * buckr, mandant and nummer. id and all other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Inventar, which keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        Inventar other = (Inventar) obj;
        if (buckr == null) {
            if (other.buckr != null)
                return false;
        } else if (!buckr.equals(other.buckr))
            return false;
        if (mandant == null) {
            if (other.mandant != null)
                return false;
        } else if (!mandant.equals(other.mandant))
            return false;
        // When nummer is the last field left, its comparison gives the result directly, and two
        // null numbers count as equal.
        if (nummer == null) {
            return other.nummer == null;
        } else return nummer.equals(other.nummer);
    }

    /**
     * Lists every field except freeitemsdata, in declaration order.
     */
    @Override
    public String toString() {
        return "Inventar [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", nummer="
                + nummer + ", fremdschluessel=" + fremdschluessel + ", haupttyp=" + haupttyp
                + ", untertyp=" + untertyp + ", orgeinheit=" + orgeinheit + ", bereich=" + bereich
                + ", invmuster=" + invmuster + ", bez=" + bez + ", beschreib=" + beschreib
                + ", standort1=" + standort1
                + ", standort2=" + standort2 + ", standort3=" + standort3 + ", kzabgang="
                + kzabgang + ", datumzugang=" + datumzugang + ", datumabgang=" + datumabgang
                + ", menge=" + menge
                + ", einheit=" + einheit + ", noaanlbu=" + noaanlbu + ", applid=" + applid
                + ", anlkey=" + anlkey
                + ", batchnum=" + batchnum + ", iskoppelnummer=" + iskoppelnummer + ", grundabgang="
                + grundabgang
                + ", abinummer=" + abinummer + ", datumletzteinventur=" + datumletzteinventur
                + ", datumerfassung=" + datumerfassung + ", datumstatusaenderung="
                + datumstatusaenderung
                + ", useridstatusaenderung=" + useridstatusaenderung + ", withfoto=" + withfoto
                + ", historycomment=" + historycomment + ", finamewitherror=" + finamewitherror
                + "]";
    }

    /**
     * Alter Name für den Buchungskreis.
     */
    @Deprecated
    public String getHaushalt() {
        // Same value as getBuckr, under the name of the field's database column.
        return buckr;
    }
    
    /**
     * Returns standort1, the field mapped to the column gebaeude.
     */
    @Deprecated
    public String getGebaeude() {
        return standort1;
    }

    /**
     * Returns standort2, the field mapped to the column etage.
     */
    @Deprecated
    public String getEtage() {
        return standort2;
    }

    /**
     * Returns standort3, the field mapped to the column raum.
     */
    @Deprecated
    public String getRaum() {
        return standort3;
    }

}
