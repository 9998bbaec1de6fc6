/*
 * A table-mapped bean for one row of zaehlliste. Each field's @DB gives its JDBC type and length,
 * plus the column name where it differs from the Java name: buckr maps to haushalt, and the six
 * standort fields map to the soll and ist gebaeude, etage and raum columns. The @SKey names form
 * five nested keys, each adding one column to the previous one: mandant, buckr, abinummer, gangnr,
 * nummer. equals and hashCode compare exactly the five fields of the widest key, not id. Setters
 * store values as given, without checking the declared lengths.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.BooleanConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Zaehlposition eines Inventurgangs (Tabelle zaehlliste): Soll- und Ist-Standort, Soll- und Ist-Menge.
 */
@AutoProperty
@Table(name = "zaehlliste")
public class Zaehlliste implements Serializable, Id, MaBu {
    /**
     * Marked as primary key with identity = true and typed BIGINT. It stays out of equals and
     * hashCode, so a row whose id is still null matches a stored row with the same five key
     * fields.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * Listed in all five key names, so SKEY_MANDANT and every longer key start with this column.
     */
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_ABINUMMER", "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR", "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    /**
     * Java name buckr, column haushalt. It is the second column of four keys, and its getter and
     * setter implement MaBu together with those for mandant.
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

    /**
     * Appears only in the widest key, SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER, whose five
     * columns are the fields that equals compares.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER"})
    @DB(len = 30, jdbcType = Types.VARCHAR)
    private String nummer;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String fremdschluessel;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String bezeichnung;

    /**
     * Standort 1, 2 and 3 pair up as gebaeude, etage and raum for soll and ist. For example,
     * sollstandort2 reads and writes the column solletage, with declared length 4.
     */
    @DB(len = 10, jdbcType = Types.VARCHAR, name = "sollgebaeude")
    private String sollstandort1;

    @DB(len = 10, jdbcType = Types.VARCHAR, name = "istgebaeude")
    private String iststandort1;

    @DB(len = 4, jdbcType = Types.VARCHAR, name = "solletage")
    private String sollstandort2;

    @DB(len = 4, jdbcType = Types.VARCHAR, name = "istetage")
    private String iststandort2;

    @DB(len = 6, jdbcType = Types.VARCHAR, name = "sollraum")
    private String sollstandort3;

    @DB(len = 6, jdbcType = Types.VARCHAR, name = "istraum")
    private String iststandort3;

    /**
     * DECIMAL with len 15 and scale 2, held as BigDecimal so Java does no binary rounding;
     * istmenge carries the same declaration.
     */
    @DB(jdbcType = Types.DECIMAL, len = 15, scale = 2)
    private BigDecimal sollmenge;

    @DB(jdbcType = Types.DECIMAL, len = 15, scale = 2)
    private BigDecimal istmenge;

    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String einheit;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String userid;

    /**
     * Kept as an 18-character string, not a Timestamp; this class neither parses nor checks its
     * content.
     */
    @DB(len = 18, jdbcType = Types.VARCHAR)
    private String zeitstempel;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    private String bemerkung1;

    @DB(len = 100, jdbcType = Types.VARCHAR)
    private String bemerkung2;

    /**
     * A Boolean stored in a one-character VARCHAR, with BooleanConverter translating between the
     * two; withfoto works the same way. Because it is boxed, null is possible besides true and
     * false.
     */
    @DB(jdbcType = Types.VARCHAR, len = 1, converter = BooleanConverter.class)
    private Boolean neu;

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

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public String getSollstandort1() {
        return sollstandort1;
    }

    public void setSollstandort1(String sollstandort1) {
        this.sollstandort1 = sollstandort1;
    }

    public String getIststandort1() {
        return iststandort1;
    }

    public void setIststandort1(String iststandort1) {
        this.iststandort1 = iststandort1;
    }

    public String getSollstandort2() {
        return sollstandort2;
    }

    public void setSollstandort2(String sollstandort2) {
        this.sollstandort2 = sollstandort2;
    }

    public String getIststandort2() {
        return iststandort2;
    }

    public void setIststandort2(String iststandort2) {
        this.iststandort2 = iststandort2;
    }

    public String getSollstandort3() {
        return sollstandort3;
    }

    public void setSollstandort3(String sollstandort3) {
        this.sollstandort3 = sollstandort3;
    }

    public String getIststandort3() {
        return iststandort3;
    }

    public void setIststandort3(String iststandort3) {
        this.iststandort3 = iststandort3;
    }

    public BigDecimal getSollmenge() {
        return sollmenge;
    }

    public void setSollmenge(BigDecimal sollmenge) {
        this.sollmenge = sollmenge;
    }

    public BigDecimal getIstmenge() {
        return istmenge;
    }

    public void setIstmenge(BigDecimal istmenge) {
        this.istmenge = istmenge;
    }

    public String getEinheit() {
        return einheit;
    }

    public void setEinheit(String einheit) {
        this.einheit = einheit;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getZeitstempel() {
        return zeitstempel;
    }

    public void setZeitstempel(String zeitstempel) {
        this.zeitstempel = zeitstempel;
    }

    public String getBemerkung1() {
        return bemerkung1;
    }

    public void setBemerkung1(String bemerkung1) {
        this.bemerkung1 = bemerkung1;
    }

    public String getBemerkung2() {
        return bemerkung2;
    }

    public void setBemerkung2(String bemerkung2) {
        this.bemerkung2 = bemerkung2;
    }

    public Boolean getNeu() {
        return neu;
    }

    public void setNeu(Boolean neu) {
        this.neu = neu;
    }

    public Boolean getWithfoto() {
        return withfoto;
    }

    public void setWithfoto(Boolean withfoto) {
        this.withfoto = withfoto;
    }

    /**
     * Hashes the same five fields as equals. id, quantities, locations and remarks do not affect
     * it, so changing istmenge does not move a row within a HashSet.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mandant, buckr, abinummer, gangnr, nummer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Requires the exact class, so subclass instances never equal a Zaehlliste.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Zaehlliste other = (Zaehlliste) obj;
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(abinummer, other.abinummer) && Objects.equals(gangnr, other.gangnr) && Objects.equals(nummer, other.nummer);
    }

    @Override
    public String toString() {
        // Prints id, the five key fields, fremdschluessel and bezeichnung; locations, quantities,
        // remarks and the two Boolean flags are left out.
        return "Zaehlliste [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer + ", gangnr=" + gangnr + ", nummer=" + nummer + ", fremdschluessel=" + fremdschluessel + ", bezeichnung=" + bezeichnung + "]";
    }

}
