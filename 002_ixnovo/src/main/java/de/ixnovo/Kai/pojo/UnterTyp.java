/*
 * Holds one record of the table named in @Table, identified by mandant, buckr, haupttyp and
 * untertyp, and carrying a bezeichnung and a fremdschluessel. Every field except id is marked
 * @Excel. The @SKey names nest, so each one adds a field to the one before it. equals and hashCode
 * use the four identifying fields and ignore id, bezeichnung and fremdschluessel.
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
@Table(name = "untertypen")
public class UnterTyp implements Serializable, Id, MaBu {

	/**
	 * SKEY_MANDANT_BUCKR_HT covers mandant, buckr and haupttyp. SKEY_MANDANT_BUCKR_HT_UT adds
	 * untertyp.
	 */
	final static public transient String SKEY_MANDANT_BUCKR_HT = "SKEY_MANDANT_BUCKR_HT";
	final static public transient String SKEY_MANDANT_BUCKR_HT_UT = "SKEY_MANDANT_BUCKR_HT_UT";

	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;

	/**
	 * mandant also carries the literal names "SKEY_MANDANT" and "SKEY_MANDANT_BUCKR", which are
	 * not constants of this class.
	 */
	@SKey(namen = {
			"SKEY_MANDANT",
			"SKEY_MANDANT_BUCKR",
			SKEY_MANDANT_BUCKR_HT,
			SKEY_MANDANT_BUCKR_HT_UT
	})
	@DB(jdbcType = Types.VARCHAR, len = 3)
	@Excel
	private String mandant;

	/**
	 * The column name "haushalt" comes from the name attribute, not from the field name.
	 */
	@SKey(namen = {
			"SKEY_MANDANT_BUCKR",
			SKEY_MANDANT_BUCKR_HT,
			SKEY_MANDANT_BUCKR_HT_UT
	})
	@DB(jdbcType = Types.VARCHAR, len = 4, name = "haushalt")
	@Excel
	private String buckr;

	@SKey(namen = { SKEY_MANDANT_BUCKR_HT, SKEY_MANDANT_BUCKR_HT_UT })
	@DB(jdbcType = Types.VARCHAR, len = 3)
	@Excel
	private String haupttyp;

	/**
	 * Only the widest key name includes untertyp.
	 */
	@SKey(namen = { SKEY_MANDANT_BUCKR_HT_UT })
	@DB(jdbcType = Types.VARCHAR, len = 3)
	@Excel
	private String untertyp;

	/**
	 * Not in any key and not compared by equals, the same as fremdschluessel.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 100)
	@Excel
	private String bezeichnung;

	@DB(jdbcType = Types.VARCHAR, len = 50)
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
		// Combines buckr, haupttyp, mandant and untertyp in that order, with null adding 0. With
		// all four null the result is 923521, which is 31 to the fourth power.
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
		// Checks the same four fields as hashCode, with null equal only to null. The getClass
		// check means subclasses never compare equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UnterTyp other = (UnterTyp) obj;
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
		if (untertyp == null) {
			if (other.untertyp != null)
				return false;
		} else if (!untertyp.equals(other.untertyp))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "UnterTyp [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", haupttyp=" + haupttyp
				+ ", untertyp=" + untertyp + ", bezeichnung=" + bezeichnung + ", fremdschluessel=" + fremdschluessel
				+ "]";
	}

}
