/*
 * Holds one subtype row under a main type, identified by mandant, buckr, haupttyp and untertyp,
 * with a description and a fremdschluessel text. The SKey names build nested key sets from mandant
 * alone up to the full four-field key, and equals and hashCode use exactly those four fields. A
 * second constructor seeds a new subtype from a HauptTyp by copying its shared key fields and
 * description, leaving untertyp for the caller to fill in.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;

import org.pojomatic.annotations.AutoProperty;

@Table(name="untertypen")
@AutoProperty
public class UnterTyp implements Serializable, Id, MaBu {

    /**
     * Names of the two deepest key sets; the shallower SKEY_MANDANT and SKEY_MANDANT_BUCKR appear
     * only as string literals on the fields.
     */
    public static final transient String SKEY_MANDANT_BUCKR_HT = "SKEY_MANDANT_BUCKR_HT";
    public static final transient String SKEY_MANDANT_BUCKR_HT_UT = "SKEY_MANDANT_BUCKR_HT_UT";

    /**
     * Not part of equality, so two rows are matched by their four key fields alone, whatever their
     * ids.
     */
    @PKey(identity=true)
    @DB(jdbcType=java.sql.Types.BIGINT)
    private Long id;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @SKey(namen={"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_HT", "SKEY_MANDANT_BUCKR_HT_UT" })
    @DB(len=3, jdbcType=java.sql.Types.VARCHAR)
    private String mandant;

    @Override
    public String getMandant() {
        return mandant;
    }

    @Override
    public void setMandant(String mandant) {
        this.mandant = mandant;
    }

    @SKey(namen={"SKEY_MANDANT_BUCKR", "SKEY_MANDANT_BUCKR_HT", "SKEY_MANDANT_BUCKR_HT_UT" })
    @DB(len=4, name="haushalt", jdbcType=java.sql.Types.VARCHAR)
    private String buckr;

    @Override
    public String getBuckr() {
        return buckr;
    }

    @Override
    public void setBuckr(String buckr) {
        this.buckr = buckr;
    }

    /**
     * haupttyp belongs to the two deepest key sets, while untertyp below belongs only to the full
     * four-field set.
     */
    @SKey(namen={"SKEY_MANDANT_BUCKR_HT", SKEY_MANDANT_BUCKR_HT_UT })
    @DB(len=3, jdbcType=java.sql.Types.VARCHAR)
    @Excel(upperCase = true)
    private String haupttyp;

    public String getHaupttyp() {
        return haupttyp;
    }

    public void setHaupttyp(String haupttyp) {
        this.haupttyp = haupttyp;
    }

    @SKey(namen={ SKEY_MANDANT_BUCKR_HT_UT })
    @DB(len=3, jdbcType=java.sql.Types.VARCHAR)
    @Excel(upperCase = true)
    private String untertyp;

    public String getUntertyp() {
        return untertyp;
    }

    public void setUntertyp(String untertyp) {
        this.untertyp = untertyp;
    }

    @DB(len=100, jdbcType=java.sql.Types.VARCHAR)
    @Excel
    private String bezeichnung;

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    /**
     * Stored with a length of 50 but carries no Excel annotation and takes no part in equals or
     * hashCode.
     */
    @DB(len=50, jdbcType=java.sql.Types.VARCHAR)
    private String fremdschluessel;

    public String getFremdschluessel() {
        return fremdschluessel;
    }

    public void setFremdschluessel(String fremdschluessel) {
        this.fremdschluessel = fremdschluessel;
    }

    @Override
    public int hashCode() {
        // Combines the four key fields in a fixed order, a null counting as 0; with all four null
        // the result is 31 to the fourth power, 923521.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
        result = prime * result + ((haupttyp == null) ? 0 : haupttyp.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        result = prime * result + ((untertyp == null) ? 0 : untertyp.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The exact class check keeps subclass instances unequal to a UnterTyp; two null fields
        // count as matching.
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        UnterTyp other = (UnterTyp) obj;
        if (buckr == null) {
            if (other.buckr != null) return false;
        } else if (!buckr.equals(other.buckr)) return false;
        if (haupttyp == null) {
            if (other.haupttyp != null) return false;
        } else if (!haupttyp.equals(other.haupttyp)) return false;
        if (mandant == null) {
            if (other.mandant != null) return false;
        } else if (!mandant.equals(other.mandant)) return false;
        if (untertyp == null) {
            if (other.untertyp != null) return false;
        } else if (!untertyp.equals(other.untertyp)) return false;
        return true;
    }

    @Override
    public String toString() {
        return "UnterTyp [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", haupttyp=" + haupttyp + ", untertyp=" + untertyp
                + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
    }

    public UnterTyp() {
    }

    /**
     * Copies mandant, buckr, haupttyp and bezeichnung from ht and sets untertyp to the empty
     * string rather than null, so the new object is not equal to one whose untertyp is null; id
     * and fremdschluessel stay null. A null ht throws NullPointerException at the first getter
     * call.
     */
    public UnterTyp(HauptTyp ht) {
        super();
        this.mandant = ht.getMandant();
        this.buckr = ht.getBuckr();
        this.haupttyp = ht.getHaupttyp();
        this.untertyp = "";
        this.bezeichnung = ht.getBezeichnung();
    }

}
