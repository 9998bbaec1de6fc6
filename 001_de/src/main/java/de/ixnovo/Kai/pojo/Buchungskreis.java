/*
 * Holds one Buchungskreis row as a mutable bean: each private field carries @DB metadata (JDBC
 * type and, for strings, a length), every field except id also carries @Excel, and plain getters
 * and setters expose the fields. Identity is the pair mandant and buckr, the same fields listed
 * under the key name SKEY_MANDANT_BUCKR; equals and hashCode use only that pair and ignore id. The
 * id, mandant and buckr accessors are the ones that implement the Id and MaBu interfaces.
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
 * Buchungskreis (Haushalt) eines Mandanten mit seinen Parametern. Der Buchungskreis 0000 haelt
 * zentrale Stammdaten und die Vorgaben fuer alle anderen Buchungskreise des Mandanten.
 */
@AutoProperty
@Table("buchungskreise")
@Excel("Buchungskreise")
public class Buchungskreis implements Serializable, Id, MaBu {
    /**
     * Identity surrogate key; it stays null on a new object until set. Because equals and hashCode
     * ignore it, an unsaved object and a stored one with the same mandant and buckr compare equal.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * mandant is listed under two key names: SKEY_MANDANT on its own, and SKEY_MANDANT_BUCKR
     * together with buckr. With buckr it forms the pair that equals and hashCode compare.
     */
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String mandant;

    /**
     * buckr belongs only to the combined key, so it identifies a Buchungskreis only together with
     * mandant. Two objects with the same buckr but different mandants are unequal.
     */
    @SKey(namen = {"SKEY_MANDANT_BUCKR"})
    @DB(len = 4, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String buckr;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnung;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    @Excel
    private String barcodehead;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    @Excel
    private String barcodefoot;

    /**
     * Declared with length 20, the same length as the name field that keys a Connection within
     * mandant and buckr.
     */
    @DB(len = 20, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String conname;

    @DB(len = 20, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String dialogtab;

    @DB(len = 20, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String importtab;

    @DB(len = 20, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String exporttab;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    @Excel
    private String invnumformatclass;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    @Excel
    private String exportdir;

    /**
     * Boolean wrapper, null until set. Unboxing it into a primitive boolean, for example in an if
     * condition, throws NullPointerException, so callers must test for null first.
     */
    @DB(jdbcType = Types.BOOLEAN)
    @Excel
    private Boolean autoinvnum;

    /**
     * etityp and etilay have the same length 20 as the etityp and etilay key fields of
     * EtikettenLayout.
     */
    @DB(len = 20, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String etityp;

    @DB(len = 20, jdbcType = Types.VARCHAR)
    @Excel(upperCase = true)
    private String etilay;

    @DB(len = 30, jdbcType = Types.VARCHAR)
    @Excel
    private String invnummervorb;

    /**
     * This and the following label fields each hold up to 50 characters. From bezeichnungetage on
     * they come in singular and plural pairs.
     */
    @DB(len = 50, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnunggebaeude;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnunggebaeude2;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnungetage;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnungetagen;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnungraum;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnungraeume;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnungorgeinheit;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnungorgeinheiten;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnungbereich;

    @DB(len = 50, jdbcType = Types.VARCHAR)
    @Excel
    private String bezeichnungbereiche;

    /**
     * Like autoinvnum, this is a nullable Boolean, so a null value must be handled before
     * unboxing.
     */
    @DB(jdbcType = Types.BOOLEAN)
    @Excel
    private Boolean noanlbu;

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

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public String getBarcodehead() {
        return barcodehead;
    }

    public void setBarcodehead(String barcodehead) {
        this.barcodehead = barcodehead;
    }

    public String getBarcodefoot() {
        return barcodefoot;
    }

    public void setBarcodefoot(String barcodefoot) {
        this.barcodefoot = barcodefoot;
    }

    public String getConname() {
        return conname;
    }

    public void setConname(String conname) {
        this.conname = conname;
    }

    public String getDialogtab() {
        return dialogtab;
    }

    public void setDialogtab(String dialogtab) {
        this.dialogtab = dialogtab;
    }

    public String getImporttab() {
        return importtab;
    }

    public void setImporttab(String importtab) {
        this.importtab = importtab;
    }

    public String getExporttab() {
        return exporttab;
    }

    public void setExporttab(String exporttab) {
        this.exporttab = exporttab;
    }

    public String getInvnumformatclass() {
        return invnumformatclass;
    }

    public void setInvnumformatclass(String invnumformatclass) {
        this.invnumformatclass = invnumformatclass;
    }

    public String getExportdir() {
        return exportdir;
    }

    public void setExportdir(String exportdir) {
        this.exportdir = exportdir;
    }

    public Boolean getAutoinvnum() {
        return autoinvnum;
    }

    public void setAutoinvnum(Boolean autoinvnum) {
        this.autoinvnum = autoinvnum;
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

    public String getInvnummervorb() {
        return invnummervorb;
    }

    public void setInvnummervorb(String invnummervorb) {
        this.invnummervorb = invnummervorb;
    }

    public String getBezeichnunggebaeude() {
        return bezeichnunggebaeude;
    }

    public void setBezeichnunggebaeude(String bezeichnunggebaeude) {
        this.bezeichnunggebaeude = bezeichnunggebaeude;
    }

    public String getBezeichnunggebaeude2() {
        return bezeichnunggebaeude2;
    }

    public void setBezeichnunggebaeude2(String bezeichnunggebaeude2) {
        this.bezeichnunggebaeude2 = bezeichnunggebaeude2;
    }

    public String getBezeichnungetage() {
        return bezeichnungetage;
    }

    public void setBezeichnungetage(String bezeichnungetage) {
        this.bezeichnungetage = bezeichnungetage;
    }

    public String getBezeichnungetagen() {
        return bezeichnungetagen;
    }

    public void setBezeichnungetagen(String bezeichnungetagen) {
        this.bezeichnungetagen = bezeichnungetagen;
    }

    public String getBezeichnungraum() {
        return bezeichnungraum;
    }

    public void setBezeichnungraum(String bezeichnungraum) {
        this.bezeichnungraum = bezeichnungraum;
    }

    public String getBezeichnungraeume() {
        return bezeichnungraeume;
    }

    public void setBezeichnungraeume(String bezeichnungraeume) {
        this.bezeichnungraeume = bezeichnungraeume;
    }

    public String getBezeichnungorgeinheit() {
        return bezeichnungorgeinheit;
    }

    public void setBezeichnungorgeinheit(String bezeichnungorgeinheit) {
        this.bezeichnungorgeinheit = bezeichnungorgeinheit;
    }

    public String getBezeichnungorgeinheiten() {
        return bezeichnungorgeinheiten;
    }

    public void setBezeichnungorgeinheiten(String bezeichnungorgeinheiten) {
        this.bezeichnungorgeinheiten = bezeichnungorgeinheiten;
    }

    public String getBezeichnungbereich() {
        return bezeichnungbereich;
    }

    public void setBezeichnungbereich(String bezeichnungbereich) {
        this.bezeichnungbereich = bezeichnungbereich;
    }

    public String getBezeichnungbereiche() {
        return bezeichnungbereiche;
    }

    public void setBezeichnungbereiche(String bezeichnungbereiche) {
        this.bezeichnungbereiche = bezeichnungbereiche;
    }

    public Boolean getNoanlbu() {
        return noanlbu;
    }

    public void setNoanlbu(Boolean noanlbu) {
        this.noanlbu = noanlbu;
    }

    /**
     * Built from the same two fields as equals, so equal objects hash alike. Objects.hash counts
     * null as 0, so a new object with neither field set hashes to 31*(31*1+0)+0 = 961. Changing
     * mandant or buckr while the object is a HashMap key or HashSet element leaves it in the wrong
     * bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mandant, buckr);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Compares with getClass rather than instanceof, so an instance of a subclass never equals
        // a plain Buchungskreis, even with the same key.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Buchungskreis other = (Buchungskreis) obj;
        // Objects.equals handles null, so two objects with mandant and buckr both null are equal.
        return Objects.equals(mandant, other.mandant) && Objects.equals(buckr, other.buckr);
    }

    @Override
    public String toString() {
        // Prints only id, mandant, buckr and bezeichnung; all other fields are left out.
        return "Buchungskreis [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", bezeichnung=" + bezeichnung + "]";
    }

}
