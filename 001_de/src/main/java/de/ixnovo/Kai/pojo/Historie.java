/*
 * Maps one row of the historie table, with mandant, buckr, nummer and zeitstempel as key fields
 * and userid, text1 and text2 as plain columns. Unlike in Hisdetail, zeitstempel carries only the
 * longer key tag, so SKEY_MANDANT_BUCKR_NUMMER covers mandant, buckr and nummer alone. equals and
 * hashCode use exactly the four fields of SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL and ignore id,
 * userid, text1 and text2.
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
@Table("historie")
public class Historie implements Serializable, Id, MaBu {
	
	/**
	 * These constants hold the same strings as the constants of the same names in Hisdetail, but
	 * the fields each key covers differ between the two classes.
	 */
	public static final String SKEY_MANDANT_BUCKR_NUMMER = "SKEY_MANDANT_BUCKR_NUMMER";
	public static final String SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL = "SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL";

	@PKey(identity=true)
	@DB(jdbcType=Types.BIGINT)
	private Long id;

	/**
	 * Here mandant and buckr belong to every named key, as in Hisdetail.
	 */
	@SKey(namen = {"SKEY_MANDANT", "SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
	@DB(len=3, jdbcType=Types.VARCHAR)
	private String mandant;

	@SKey(namen = {"SKEY_MANDANT_BUCKR", SKEY_MANDANT_BUCKR_NUMMER, SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
	@DB(len=4, jdbcType=Types.VARCHAR, name="haushalt")
	private String buckr;

	@SKey(namen = {SKEY_MANDANT_BUCKR_NUMMER,SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
	@DB(len=30, jdbcType=Types.VARCHAR)
	private String nummer;

	/**
	 * Only the longer key is named here, which keeps zeitstempel out of SKEY_MANDANT_BUCKR_NUMMER.
	 */
	@SKey(namen = {SKEY_MANDANT_BUCKR_NUMMER_ZEITSTEMPEL})
	@DB(len=18, jdbcType=Types.VARCHAR)
	private String zeitstempel;

	/**
	 * Three plain VARCHAR columns of length 50, outside every key and outside equality.
	 */
	@DB(len=50, jdbcType=Types.VARCHAR)
	private String userid;
	
	@DB(len=50, jdbcType=Types.VARCHAR)
	private String text1;
	
	@DB(len=50, jdbcType=Types.VARCHAR)
	private String text2;
	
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

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getText1() {
		return text1;
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	public String getText2() {
		return text2;
	}

	public void setText2(String text2) {
		this.text2 = text2;
	}

	@Override
	public int hashCode() {
		// Folds buckr, mandant, nummer and zeitstempel in that order, a null counting as 0; with
		// all four null the result is 31 to the fourth power, 923521. If any of these fields
		// changes after the object is placed in a hash-based collection, it stays filed under the
		// old hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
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
		// The getClass check rejects subclasses as well as other types, so this cast cannot fail.
		Historie other = (Historie) obj;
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
		// Prints all fields, including those that equality ignores.
		return "Historie [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr
			+ ", nummer=" + nummer + ", zeitstempel=" + zeitstempel 
			+ ", userid=" + userid + ", text1=" + text1 + ", text2=" + text2
			+ "]";
	}

}
