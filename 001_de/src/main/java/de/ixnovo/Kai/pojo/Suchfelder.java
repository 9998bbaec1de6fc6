/*
 * Holds the thirty search values of one inventory item as a flat bean mapped by annotations to its
 * table. Callers fill the values either through the thirty named setters or by number through
 * setSuchfeld, which builds the field name at run time. Identity rests only on mandant and nummer,
 * the fields of the SKey name that is exposed as a constant. So an object for one inventory number
 * equals any other with the same mandant and nummer, whatever its buckr or its values.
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
 * Suchfelder eines Inventars (Tabelle suchfelder): die Vergleichswerte der Freifelder mit Suchfeldnummer
 * 1 bis 30, ueber inventar_view mit dem Inventar gelesen.
 */
@AutoProperty
@Table("suchfelder")
public class Suchfelder implements Serializable, Id, MaBu {
    /**
     * Holds the same text as the SKey name on mandant and nummer, so callers can refer to that key
     * without repeating the literal. If one is changed without the other, they no longer match.
     */
    public static final String SKEY_MANDANT_NUMMER = "SKEY_MANDANT_NUMMER";

    /**
     * The identity key of the row. equals and hashCode ignore it.
     */
    @PKey(identity = true)
    @DB(jdbcType = Types.BIGINT)
    private Long id;

    /**
     * This field is in all three SKey names. buckr joins only SKEY_MANDANT_BUCKR, and nummer only
     * SKEY_MANDANT_NUMMER.
     */
    @SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_NUMMER"})
    @DB(len = 3, jdbcType = Types.VARCHAR)
    private String mandant;

    @SKey(namen = {"SKEY_MANDANT_BUCKR"})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "haushalt")
    private String buckr;

    @SKey(namen = {"SKEY_MANDANT_NUMMER"})
    @DB(len = 30, jdbcType = Types.VARCHAR)
    private String nummer;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld1;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld2;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld3;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld4;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld5;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld6;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld7;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld8;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld9;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld10;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld11;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld12;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld13;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld14;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld15;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld16;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld17;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld18;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld19;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld20;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld21;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld22;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld23;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld24;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld25;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld26;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld27;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld28;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld29;

    /**
     * This is the last field reachable by number. setSuchfeld(31, value) finds no field named
     * suchfeld31 and fails.
     */
    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String suchfeld30;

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

    public String getNummer() {
        return nummer;
    }

    public void setNummer(String nummer) {
        this.nummer = nummer;
    }

    public String getSuchfeld1() {
        return suchfeld1;
    }

    /**
     * The named getters and setters mirror the fields one to one. setSuchfeld bypasses these
     * setters and writes the field directly, so any logic placed in a setter does not run for
     * calls by number.
     */
    public void setSuchfeld1(String suchfeld1) {
        this.suchfeld1 = suchfeld1;
    }

    public String getSuchfeld2() {
        return suchfeld2;
    }

    public void setSuchfeld2(String suchfeld2) {
        this.suchfeld2 = suchfeld2;
    }

    public String getSuchfeld3() {
        return suchfeld3;
    }

    public void setSuchfeld3(String suchfeld3) {
        this.suchfeld3 = suchfeld3;
    }

    public String getSuchfeld4() {
        return suchfeld4;
    }

    public void setSuchfeld4(String suchfeld4) {
        this.suchfeld4 = suchfeld4;
    }

    public String getSuchfeld5() {
        return suchfeld5;
    }

    public void setSuchfeld5(String suchfeld5) {
        this.suchfeld5 = suchfeld5;
    }

    public String getSuchfeld6() {
        return suchfeld6;
    }

    public void setSuchfeld6(String suchfeld6) {
        this.suchfeld6 = suchfeld6;
    }

    public String getSuchfeld7() {
        return suchfeld7;
    }

    public void setSuchfeld7(String suchfeld7) {
        this.suchfeld7 = suchfeld7;
    }

    public String getSuchfeld8() {
        return suchfeld8;
    }

    public void setSuchfeld8(String suchfeld8) {
        this.suchfeld8 = suchfeld8;
    }

    public String getSuchfeld9() {
        return suchfeld9;
    }

    public void setSuchfeld9(String suchfeld9) {
        this.suchfeld9 = suchfeld9;
    }

    public String getSuchfeld10() {
        return suchfeld10;
    }

    public void setSuchfeld10(String suchfeld10) {
        this.suchfeld10 = suchfeld10;
    }

    public String getSuchfeld11() {
        return suchfeld11;
    }

    public void setSuchfeld11(String suchfeld11) {
        this.suchfeld11 = suchfeld11;
    }

    public String getSuchfeld12() {
        return suchfeld12;
    }

    public void setSuchfeld12(String suchfeld12) {
        this.suchfeld12 = suchfeld12;
    }

    public String getSuchfeld13() {
        return suchfeld13;
    }

    public void setSuchfeld13(String suchfeld13) {
        this.suchfeld13 = suchfeld13;
    }

    public String getSuchfeld14() {
        return suchfeld14;
    }

    public void setSuchfeld14(String suchfeld14) {
        this.suchfeld14 = suchfeld14;
    }

    public String getSuchfeld15() {
        return suchfeld15;
    }

    public void setSuchfeld15(String suchfeld15) {
        this.suchfeld15 = suchfeld15;
    }

    public String getSuchfeld16() {
        return suchfeld16;
    }

    public void setSuchfeld16(String suchfeld16) {
        this.suchfeld16 = suchfeld16;
    }

    public String getSuchfeld17() {
        return suchfeld17;
    }

    public void setSuchfeld17(String suchfeld17) {
        this.suchfeld17 = suchfeld17;
    }

    public String getSuchfeld18() {
        return suchfeld18;
    }

    public void setSuchfeld18(String suchfeld18) {
        this.suchfeld18 = suchfeld18;
    }

    public String getSuchfeld19() {
        return suchfeld19;
    }

    public void setSuchfeld19(String suchfeld19) {
        this.suchfeld19 = suchfeld19;
    }

    public String getSuchfeld20() {
        return suchfeld20;
    }

    public void setSuchfeld20(String suchfeld20) {
        this.suchfeld20 = suchfeld20;
    }

    public String getSuchfeld21() {
        return suchfeld21;
    }

    public void setSuchfeld21(String suchfeld21) {
        this.suchfeld21 = suchfeld21;
    }

    public String getSuchfeld22() {
        return suchfeld22;
    }

    public void setSuchfeld22(String suchfeld22) {
        this.suchfeld22 = suchfeld22;
    }

    public String getSuchfeld23() {
        return suchfeld23;
    }

    public void setSuchfeld23(String suchfeld23) {
        this.suchfeld23 = suchfeld23;
    }

    public String getSuchfeld24() {
        return suchfeld24;
    }

    public void setSuchfeld24(String suchfeld24) {
        this.suchfeld24 = suchfeld24;
    }

    public String getSuchfeld25() {
        return suchfeld25;
    }

    public void setSuchfeld25(String suchfeld25) {
        this.suchfeld25 = suchfeld25;
    }

    public String getSuchfeld26() {
        return suchfeld26;
    }

    public void setSuchfeld26(String suchfeld26) {
        this.suchfeld26 = suchfeld26;
    }

    public String getSuchfeld27() {
        return suchfeld27;
    }

    public void setSuchfeld27(String suchfeld27) {
        this.suchfeld27 = suchfeld27;
    }

    public String getSuchfeld28() {
        return suchfeld28;
    }

    public void setSuchfeld28(String suchfeld28) {
        this.suchfeld28 = suchfeld28;
    }

    public String getSuchfeld29() {
        return suchfeld29;
    }

    public void setSuchfeld29(String suchfeld29) {
        this.suchfeld29 = suchfeld29;
    }

    public String getSuchfeld30() {
        return suchfeld30;
    }

    public void setSuchfeld30(String suchfeld30) {
        this.suchfeld30 = suchfeld30;
    }

    /**
     * Setzt das Suchfeld mit der Nummer nr (1 bis 30).
     */
    public void setSuchfeld(int nr, String value) {
        // For example, nr 7 builds the name suchfeld7 and writes value into that field. value may
        // be null, which clears the field.
        try {
            // getDeclaredField finds fields declared in this class, including private ones.
            // Because the call comes from inside Suchfelder, Field.set passes the access check
            // without setAccessible.
            Suchfelder.class.getDeclaredField("suchfeld" + nr).set(this, value);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Rethrown as an unchecked exception with the original as its cause, so callers need
            // no checked handling.
            throw new IllegalArgumentException("Suchfeld " + nr + " nicht vorhanden.", e);
        }
    }

    @Override
    public int hashCode() {
        // Hashes only mandant and nummer, consistent with equals. buckr, id and the thirty values
        // do not affect the hash, so changing a value keeps an object's place in a HashSet valid.
        return Objects.hash(mandant, nummer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The getClass comparison excludes subclass instances.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Suchfelder other = (Suchfelder) obj;
        return Objects.equals(mandant, other.mandant) && Objects.equals(nummer, other.nummer);
    }

    @Override
    public String toString() {
        // Only id and the key fields are printed, none of the thirty values.
        return "Suchfelder [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", nummer=" + nummer + "]";
    }

}
