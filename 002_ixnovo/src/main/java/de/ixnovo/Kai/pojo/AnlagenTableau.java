/*
 * Bean for one row of table anltab, with column lengths, JDBC types and Excel export marked by the
 * project's annotations. Its three secondary keys are nested: mandant, then mandant plus buckr,
 * then mandant plus buckr plus tabname. Equality and hash code use only those three key columns,
 * so id, applid, applmode, bezeichnung and version never affect them.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.shared.enumeration.ApplMode;

import java.io.Serializable;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table(name = "anltab")
public class AnlagenTableau implements Serializable, Id {

	public static final transient String SKEY_MANDANT = "SKEY_MANDANT";
	public static final transient String SKEY_MANDANT_BUCKR = "SKEY_MANDANT_BUCKR";
	public static final transient String SKEY_MANDANT_BUCKR_TABNAME = "SKEY_MANDANT_BUCKR_TABNAME";

	/**
	 * Identity primary key stored as BIGINT. Like every field here it starts as null.
	 */
	@PKey(identity = true) @DB(jdbcType = Types.BIGINT) private Long id;
	@Excel @SKey(namen={SKEY_MANDANT,SKEY_MANDANT_BUCKR,SKEY_MANDANT_BUCKR_TABNAME}) @DB(len = 3, jdbcType = Types.VARCHAR) private String mandant;
	/**
	 * The Java field is buckr, but the column name is haushalt.
	 */
	@Excel @SKey(namen={SKEY_MANDANT_BUCKR,SKEY_MANDANT_BUCKR_TABNAME}) @DB(len = 4, jdbcType = Types.VARCHAR, name="haushalt") private String buckr;
	@Excel @SKey(namen={SKEY_MANDANT_BUCKR_TABNAME}) @DB(len = 4, jdbcType = Types.VARCHAR) private String tabname;
	@Excel @DB(len = 4, jdbcType = Types.VARCHAR) private String applid;
	/**
	 * The enum is declared as a VARCHAR column of length 6.
	 */
	@Excel @DB(len = 6, jdbcType = Types.VARCHAR) private ApplMode applmode;
	@Excel @DB(len = 30, jdbcType = Types.VARCHAR) private String bezeichnung;
	@Excel @DB(jdbcType = Types.INTEGER) private Integer version;

	
	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public String getMandant() {
		return mandant;
	}

	public void setMandant(String mandant) {
		this.mandant = mandant;
	}

	public String getBuckr() {
		return buckr;
	}

	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}

	public String getTabname() {
		return tabname;
	}

	public void setTabname(String tabname) {
		this.tabname = tabname;
	}

	public String getApplid() {
		return applid;
	}

	public void setApplid(String applid) {
		this.applid = applid;
	}

	public ApplMode getApplmode() {
		return applmode;
	}

	public void setApplmode(ApplMode applmode) {
		this.applmode = applmode;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * Hashes buckr, mandant and tabname with multiplier 31, counting a null field as 0. With all
	 * three null the result is 31³ = 29791. It must use the same fields as equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		result = prime * result + ((tabname == null) ? 0 : tabname.hashCode());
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
		AnlagenTableau other = (AnlagenTableau) obj;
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
		if (tabname == null) {
			if (other.tabname != null)
				return false;
		} else if (!tabname.equals(other.tabname))
			return false;
		return true;
	}

	/**
	 * Unlike equals, the string includes every field.
	 */
	@Override
	public String toString() {
		return "AnlagenTableau [id=" + id + ", mandant=" + mandant
				+ ", buckr=" + buckr + ", tabname=" + tabname + ", applid="
				+ applid + ", applmode=" + applmode + ", bezeichnung="
				+ bezeichnung + ", version=" + version + "]";
	}
}
