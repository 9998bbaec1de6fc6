/*
 * Maps one row of the hisdetail table: mandant, buckr, nummer and zeitstempel carry the key tags,
 * while lfdnr, feldname, oldvalue and newvalue are plain columns. equals and hashCode compare
 * mandant, buckr, nummer, zeitstempel and lfdnr. Two rows that agree on every key field but differ
 * in lfdnr are therefore unequal, while id and the three value columns are ignored. Accessors
 * store and return values with no checks or trimming.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table("hisdetail")
public class Hisdetail implements Serializable, Id, MaBu {

	/**
	 * These two constants hold the same strings as the constants of the same names in Historie.
	 */
	public static final String SKEY_MANDANT_BUCKR_NUMMER = "SKEY_MANDANT_BUCKR_NUMMER";
	public static final String SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL = "SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL";

	@PKey(identity=true)
	@DB(jdbcType=Types.BIGINT)
	private Long id;

	@SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
	@DB(len=3, jdbcType=Types.VARCHAR)
	private String mandant;

	@SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
	@DB(len=4, jdbcType=Types.VARCHAR, name="haushalt")
	private String buckr;

	/**
	 * mandant, buckr and nummer are listed under this key, while zeitstempel is also tagged with it; the
	 * key's field set is whatever the annotations name, not what the constant's name suggests.
	 */
	@SKey(namen = {SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
	@DB(len=30, jdbcType=Types.VARCHAR)
	private String nummer;

	/**
	 * With this tag, both nummer keys name the same four fields in this class.
	 */
	@SKey(namen = {SKEY_MANDANT_BUCKR_NUMMER,SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
	@DB(len=18, jdbcType=Types.VARCHAR)
	private String zeitstempel;
	
	/**
	 * Has no key tag, yet lfdnr takes part in equals and hashCode.
	 */
	@DB(jdbcType=Types.INTEGER)
	private Integer lfdnr;
	
	/**
	 * Column lengths 15 and 50 come from the DB annotations; nothing in this class enforces them
	 * on set.
	 */
	@DB(len=15, jdbcType=Types.VARCHAR)
	private String feldname;
	
	@DB(len=50, jdbcType=Types.VARCHAR)
	private String oldvalue;
	
	@DB(len=50, jdbcType=Types.VARCHAR)
	private String newvalue;
	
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

	public String getZeitstempel() {
		return zeitstempel;
	}

	public void setZeitstempel(String zeitstempel) {
		this.zeitstempel = zeitstempel;
	}

	public Integer getLfdnr() {
		return lfdnr;
	}

	public void setLfdnr(Integer lfdnr) {
		this.lfdnr = lfdnr;
	}

	public String getFeldname() {
		return feldname;
	}

	public void setFeldname(String feldname) {
		this.feldname = feldname;
	}

	public String getOldvalue() {
		return oldvalue;
	}

	public void setOldvalue(String oldvalue) {
		this.oldvalue = oldvalue;
	}

	public String getNewvalue() {
		return newvalue;
	}

	public void setNewvalue(String newvalue) {
		this.newvalue = newvalue;
	}

	@Override
	public int hashCode() {
		// Folds buckr, lfdnr, mandant, nummer and zeitstempel in that order, a null counting as 0;
		// with all five null the result is 31 to the fifth power, 28629151.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((lfdnr == null) ? 0 : lfdnr.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		result = prime * result + ((nummer == null) ? 0 : nummer.hashCode());
		result = prime * result + ((zeitstempel == null) ? 0 : zeitstempel.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Fields are compared in the same order as hashCode reads them, and the first difference
		// returns false; a null matches only another null.
		Hisdetail other = (Hisdetail) obj;
		if (buckr == null) {
			if (other.buckr != null)
				return false;
		} else if (!buckr.equals(other.buckr))
			return false;
		// lfdnr is an Integer, so it is compared with equals and not by reference.
		if (lfdnr == null) {
			if (other.lfdnr != null)
				return false;
		} else if (!lfdnr.equals(other.lfdnr))
			return false;
		if (mandant == null) {
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		if (nummer == null) {
			if (other.nummer != null)
				return false;
		} else if (!nummer.equals(other.nummer))
			return false;
		if (zeitstempel == null) {
			if (other.zeitstempel != null)
				return false;
		} else if (!zeitstempel.equals(other.zeitstempel))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Lists every field, including id and the three value columns that equality ignores.
		return "Hisdetail [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", nummer=" + nummer
				+ ", zeitstempel=" + zeitstempel + ", lfdnr=" + lfdnr + ", feldname=" + feldname + ", oldvalue="
				+ oldvalue + ", newvalue=" + newvalue + "]";
	}

}
