/*
 * Maps one row of the haupttypen table to a bean. Its annotations give each column's JDBC type and
 * length and tag fields with named key groups. mandant, buckr and haupttyp are tagged with
 * SKEY_MANDANT_BUCKR_HT, and they are also the only fields that equals and hashCode compare, so
 * id, bezeichnung and fremdschluessel never affect equality. The Id and MaBu accessors are plain
 * field reads and writes with no checks.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table("haupttypen")
public class HauptTyp implements Serializable, Id, MaBu {
	public static final String SKEY_MANDANT_BUCKR_HT = "SKEY_MANDANT_BUCKR_HT";
	@PKey(identity=true)
	@DB(jdbcType=Types.BIGINT)
	private Long id;
	
	@SKey(namen = {"SKEY_MANDANT","SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_HT})
	@DB(len=3, jdbcType=Types.VARCHAR)
	private String mandant;
	
	/**
	 * The DB annotation gives this field the column name haushalt, not buckr.
	 */
	@SKey(namen = {"SKEY_MANDANT_BUCKR",SKEY_MANDANT_BUCKR_HT})
	@DB(len=4, jdbcType=Types.VARCHAR, name="haushalt")
	private String buckr;
	
	@SKey(namen = SKEY_MANDANT_BUCKR_HT)
	@DB(len=3, jdbcType=Types.VARCHAR)
	@Excel(upperCase=true)
	private String haupttyp;
	
	@DB(len=100, jdbcType=Types.VARCHAR)
	@Excel
	private String bezeichnung;
	
	@DB(len=50, jdbcType=Types.VARCHAR)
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

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public String getFremdschluessel() {
		return fremdschluessel;
	}

	public void setFremdschluessel(String fremdschluessel) {
		this.fremdschluessel = fremdschluessel;
	}

	@Override
	public int hashCode() {
		// Folds buckr, haupttyp and mandant in that order with factor 31, a null counting as 0;
		// with all three null the result is 31*(31*(31*1)) = 29791.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((haupttyp == null) ? 0 : haupttyp.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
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
		// The class check above guarantees this cast succeeds; two null values in the same field
		// count as equal.
		HauptTyp other = (HauptTyp) obj;
		if (buckr == null) {
			if (other.buckr != null)
				return false;
		} else if (!buckr.equals(other.buckr))
			return false;
		if (haupttyp == null) {
			if (other.haupttyp != null)
				return false;
		} else if (!haupttyp.equals(other.haupttyp))
			return false;
		if (mandant == null) {
			if (other.mandant != null)
				return false;
		} else if (!mandant.equals(other.mandant))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "HauptTyp [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", haupttyp="
				+ haupttyp + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel + "]";
	}
	
}
