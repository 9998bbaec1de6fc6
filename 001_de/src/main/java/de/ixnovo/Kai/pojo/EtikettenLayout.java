/*
 * Holds one label layout row as a mutable bean, identified by mandant, buckr, etityp and etilay.
 * These four fields appear under nested key names that each add one field. equals and hashCode
 * compare exactly these four fields, while the Boolean flags and the folder, name and extension
 * fields are plain values.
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
 * Layout eines Etikettentyps (Tabelle etilay): Verwendung fuer Inventar-, Anlagen- und
 * Raumetiketten, bei Dateiausgabe Ordner, Dateiname und Endung.
 */
@AutoProperty
@Table("etilay")
@Excel("Etikettenlayouts")
public class EtikettenLayout implements Serializable, Id, MaBu {
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * mandant is in all four key names; buckr is in three, etityp in two and etilay only in the
     * full key. A lookup by etityp alone therefore still needs mandant and buckr.
     */
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_ETITYP", "SKEY_MANDANT_BUCKR_ETITYP_ETILAY"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    @SKey(namen = {"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_ETITYP", "SKEY_MANDANT_BUCKR_ETITYP_ETILAY"})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    private String buckr;

    @SKey(namen = {"SKEY_MANDANT_BUCKR_ETITYP", "SKEY_MANDANT_BUCKR_ETITYP_ETILAY"})
    @DB(len = 20, jdbcType = Types.VARCHAR)
    @Excel
    private String etityp;

    @SKey(namen = {"SKEY_MANDANT_BUCKR_ETITYP_ETILAY"})
    @DB(len = 20, jdbcType = Types.VARCHAR)
    @Excel
    private String etilay;

    @DB(len = 30, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnung;

    /**
     * invetikett, anlagenetikett and raumetikett are independent nullable Booleans. Nothing here
     * stops all three, or none, from being true. Test for null before unboxing.
     */
    @DB(jdbcType = Types.BOOLEAN)
    @Excel
    private Boolean invetikett;

    @DB(jdbcType = Types.BOOLEAN)
    @Excel
    private Boolean anlagenetikett;

    @DB(jdbcType = Types.BOOLEAN)
    @Excel
    private Boolean raumetikett;

    @DB(jdbcType = Types.BOOLEAN)
    @Excel
    private Boolean veraenderbar;

    /**
     * ordner, dateiname and dateiendung are stored separately. This class never joins them into a
     * path, and dateiendung allows at most 10 characters.
     */
    @DB(len = 255, jdbcType = Types.VARCHAR)
    @Excel
    private String ordner;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    @Excel
    private String dateiname;

    @DB(len = 10, jdbcType = Types.VARCHAR)
    @Excel
    private String dateiendung;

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

    public String getEtityp() {
        return etityp;
    }

    public void setEtityp(String etityp) {
        this.etityp = etityp;
    }

    public String getEtilay() {
        return etilay;
    }

    public void setEtilay(String etilay) {
        this.etilay = etilay;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public Boolean getInvetikett() {
        return invetikett;
    }

    public void setInvetikett(Boolean invetikett) {
        this.invetikett = invetikett;
    }

    public Boolean getAnlagenetikett() {
        return anlagenetikett;
    }

    public void setAnlagenetikett(Boolean anlagenetikett) {
        this.anlagenetikett = anlagenetikett;
    }

    public Boolean getRaumetikett() {
        return raumetikett;
    }

    public void setRaumetikett(Boolean raumetikett) {
        this.raumetikett = raumetikett;
    }

    public Boolean getVeraenderbar() {
        return veraenderbar;
    }

    public void setVeraenderbar(Boolean veraenderbar) {
        this.veraenderbar = veraenderbar;
    }

    public String getOrdner() {
        return ordner;
    }

    public void setOrdner(String ordner) {
        this.ordner = ordner;
    }

    public String getDateiname() {
        return dateiname;
    }

    public void setDateiname(String dateiname) {
        this.dateiname = dateiname;
    }

    public String getDateiendung() {
        return dateiendung;
    }

    public void setDateiendung(String dateiendung) {
        this.dateiendung = dateiendung;
    }

    @Override
    public int hashCode() {
        // Uses the four key fields in the same order as equals. With all four null, Objects.hash
        // returns 31^4 = 923521.
        return Objects.hash(mandant, buckr, etityp, etilay);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        EtikettenLayout other = (EtikettenLayout) obj;
        // Null-safe comparison of the four key fields. Two layouts that differ only in
        // bezeichnung, the flags or the file fields are equal.
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr) && Objects.equals(etityp, other.etityp) && Objects.equals(etilay, other.etilay);
    }

    @Override
    public String toString() {
        // Prints the key fields, id and bezeichnung, and leaves out the flags and the file fields.
        return "EtikettenLayout [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", etityp=" + etityp + ", etilay=" + etilay + ", bezeichnung=" + bezeichnung + "]";
    }

}
