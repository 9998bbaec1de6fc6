/*
 * Holds one free-field definition as a mutable bean, identified by five fields: mandant, buckr,
 * haupttyp, untertyp and name. These appear under SKEY_MANDANT_BUCKR_HT_UT_NAME, which is also
 * exposed as a constant. The remaining fields set the type, length, formatting, placement,
 * mandatory and search settings, category, values and formula. All are stored unchanged through
 * getters and setters, and equals and hashCode compare only the five key fields. All fields except
 * id, mandant and buckr carry @Excel.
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
 * Definition eines Freifelds (Tabelle freeitemsdef): Datentyp und Format, Zuordnung zu Haupt-/Untertyp
 * und Rubrik, Pflicht-/Suchfeld, Kategorie (Werte, Formel) und Musterverhalten.
 */
@AutoProperty
@Table("freeitemsdef")
@Excel("Freifelddefinitionen")
public class FreifeldDef implements Serializable, Id, MaBu, FeldDef {
    public static final String SKEY_MANDANT_BUCKR_HT_UT_NAME = "SKEY_MANDANT_BUCKR_HT_UT_NAME";

    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_HT_UT_NAME"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    @SKey(namen = {"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_HT_UT_NAME"})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    private String buckr;

    /**
     * haupttyp and untertyp each allow 3 characters and sit between buckr and name in the key. The
     * same name under another haupttyp or untertyp is a separate definition.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR_HT_UT_NAME"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String haupttyp;

    @SKey(namen = {"SKEY_MANDANT_BUCKR_HT_UT_NAME"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String untertyp;

    /**
     * name allows up to 8 characters and is the last key field. Two definitions with equal
     * mandant, buckr, haupttyp, untertyp and name are equal, whatever else differs.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR_HT_UT_NAME"})
    @DB(len = 8, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String name;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnung;

    @DB(len = 10, jdbcType = Types.VARCHAR)
    @Excel
    private String datatyp;

    /**
     * len and scale are Integer wrappers and stay null unless set. Unboxing either one into an int
     * throws NullPointerException.
     */
    @DB(jdbcType = Types.INTEGER)
    @Excel
    private Integer len;

    @DB(jdbcType = Types.INTEGER)
    @Excel
    private Integer scale;

    /**
     * The four formatting flags are nullable Booleans, each independent of the others. A null must
     * be handled before it is used as a primitive condition.
     */
    @DB(jdbcType = Types.BOOLEAN)
    @Excel
    private Boolean withthousandseparator;

    @DB(jdbcType = Types.BOOLEAN)
    @Excel
    private Boolean withleadingzeroes;

    @DB(jdbcType = Types.BOOLEAN)
    @Excel
    private Boolean blankwhenzeroes;

    @DB(jdbcType = Types.BOOLEAN)
    @Excel
    private Boolean withsign;

    @DB(len = 12, jdbcType = Types.VARCHAR)
    @Excel
    private String keyformat;

    /**
     * fillchar is a String of declared length 1, not a char, so it may also be null or empty.
     * Callers must check before reading its first character.
     */
    @DB(len = 1, jdbcType = Types.VARCHAR)
    @Excel
    private String fillchar;

    @DB(len = 12, jdbcType = Types.VARCHAR)
    @Excel
    private String alignment;

    @DB(len = 10, jdbcType = Types.VARCHAR)
    @Excel
    private String dateformat;

    @DB(len = 10, jdbcType = Types.VARCHAR)
    @Excel
    private String numtyp;

    @DB(len = 8, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String rubrik;

    @DB(jdbcType = Types.INTEGER)
    @Excel
    private Integer pos;

    /**
     * pflichtfeld and laptoppflichtfeld are Integers rather than Booleans, so they can hold values
     * other than 0 or 1. laptopsyncfeld next to them is a Boolean.
     */
    @DB(jdbcType = Types.INTEGER)
    @Excel
    private Integer pflichtfeld;

    @DB(jdbcType = Types.INTEGER)
    @Excel
    private Integer laptoppflichtfeld;

    @DB(jdbcType = Types.BOOLEAN)
    @Excel
    private Boolean laptopsyncfeld;

    @DB(jdbcType = Types.INTEGER)
    @Excel
    private Integer suchfeldnr;

    /**
     * kategorie, formel and werte are free text of 8, 255 and 255 characters. This class does not
     * parse or check them against each other.
     */
    @DB(len = 8, jdbcType = Types.VARCHAR)
    @Excel
    private String kategorie;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    @Excel
    private String formel;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    @Excel
    private String werte;

    @DB(len = 20, jdbcType = Types.VARCHAR)
    @Excel
    private String aufteilung;

    /**
     * musterflag allows one character and is marked upperCase for Excel, like the key fields
     * haupttyp, untertyp and name.
     */
    @DB(len = 1, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String musterflag;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    @Excel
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public String getDatatyp() {
        return datatyp;
    }

    public void setDatatyp(String datatyp) {
        this.datatyp = datatyp;
    }

    public Integer getLen() {
        return len;
    }

    public void setLen(Integer len) {
        this.len = len;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public Boolean getWiththousandseparator() {
        return withthousandseparator;
    }

    public void setWiththousandseparator(Boolean withthousandseparator) {
        this.withthousandseparator = withthousandseparator;
    }

    public Boolean getWithleadingzeroes() {
        return withleadingzeroes;
    }

    public void setWithleadingzeroes(Boolean withleadingzeroes) {
        this.withleadingzeroes = withleadingzeroes;
    }

    public Boolean getBlankwhenzeroes() {
        return blankwhenzeroes;
    }

    public void setBlankwhenzeroes(Boolean blankwhenzeroes) {
        this.blankwhenzeroes = blankwhenzeroes;
    }

    public Boolean getWithsign() {
        return withsign;
    }

    public void setWithsign(Boolean withsign) {
        this.withsign = withsign;
    }

    public String getKeyformat() {
        return keyformat;
    }

    public void setKeyformat(String keyformat) {
        this.keyformat = keyformat;
    }

    public String getFillchar() {
        return fillchar;
    }

    public void setFillchar(String fillchar) {
        this.fillchar = fillchar;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public String getDateformat() {
        return dateformat;
    }

    public void setDateformat(String dateformat) {
        this.dateformat = dateformat;
    }

    public String getNumtyp() {
        return numtyp;
    }

    public void setNumtyp(String numtyp) {
        this.numtyp = numtyp;
    }

    public String getRubrik() {
        return rubrik;
    }

    public void setRubrik(String rubrik) {
        this.rubrik = rubrik;
    }

    public Integer getPos() {
        return pos;
    }

    public void setPos(Integer pos) {
        this.pos = pos;
    }

    public Integer getPflichtfeld() {
        return pflichtfeld;
    }

    public void setPflichtfeld(Integer pflichtfeld) {
        this.pflichtfeld = pflichtfeld;
    }

    public Integer getLaptoppflichtfeld() {
        return laptoppflichtfeld;
    }

    public void setLaptoppflichtfeld(Integer laptoppflichtfeld) {
        this.laptoppflichtfeld = laptoppflichtfeld;
    }

    public Boolean getLaptopsyncfeld() {
        return laptopsyncfeld;
    }

    public void setLaptopsyncfeld(Boolean laptopsyncfeld) {
        this.laptopsyncfeld = laptopsyncfeld;
    }

    public Integer getSuchfeldnr() {
        return suchfeldnr;
    }

    public void setSuchfeldnr(Integer suchfeldnr) {
        this.suchfeldnr = suchfeldnr;
    }

    public String getKategorie() {
        return kategorie;
    }

    public void setKategorie(String kategorie) {
        this.kategorie = kategorie;
    }

    public String getFormel() {
        return formel;
    }

    public void setFormel(String formel) {
        this.formel = formel;
    }

    public String getWerte() {
        return werte;
    }

    public void setWerte(String werte) {
        this.werte = werte;
    }

    public String getAufteilung() {
        return aufteilung;
    }

    public void setAufteilung(String aufteilung) {
        this.aufteilung = aufteilung;
    }

    public String getMusterflag() {
        return musterflag;
    }

    public void setMusterflag(String musterflag) {
        this.musterflag = musterflag;
    }

    public String getFremdschluessel() {
        return fremdschluessel;
    }

    public void setFremdschluessel(String fremdschluessel) {
        this.fremdschluessel = fremdschluessel;
    }

    @Override
    public int hashCode() {
        // Hashes the five key fields in equals order. With all five null, the result is 31^5 =
        // 28629151. Changing a key field while the object is in a hash collection misplaces it.
        return Objects.hash(mandant, buckr, haupttyp, untertyp, name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        FreifeldDef other = (FreifeldDef) obj;
        // Compares all five key fields null-safely. The getClass check above keeps subclasses from
        // comparing equal.
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(haupttyp, other.haupttyp) && Objects.equals(untertyp, other.untertyp) && Objects.equals(name, other.name);
    }

    @Override
    public String toString() {
        // Prints id, the five key fields, bezeichnung and datatyp, and omits the formatting,
        // placement and category fields.
        return "FreifeldDef [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", haupttyp=" + haupttyp + ", untertyp=" + untertyp + ", name=" + name + ", bezeichnung=" + bezeichnung + ", datatyp=" + datatyp + "]";
    }

}
