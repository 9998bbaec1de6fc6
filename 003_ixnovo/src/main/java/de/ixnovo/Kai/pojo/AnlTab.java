package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.shared.enumeration.ApplMode;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Row of table "anltab". Identity is mandant, buckr and tabname; id, applid, applmode, bezeichnung
 * and version do not count.
 */
@AutoProperty
@Table(name = "anltab")
public class AnlTab implements Serializable, Id, MaBu {

	public static final transient String SKEY_MANDANT = "SKEY_MANDANT";
	public static final transient String SKEY_MANDANT_BUCKR = "SKEY_MANDANT_BUCKR";
	public static final transient String SKEY_MANDANT_TABNAME = "SKEY_MANDANT_TABNAME";
	public static final transient String SKEY_MANDANT_BUCKR_TABNAME = "SKEY_MANDANT_BUCKR_TABNAME";
	
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;
	/**
	 * mandant belongs to every key, buckr only to the two with BUCKR in the name, so a lookup by
	 * mandant and tabname spans all buckr values.
	 */
	@SKey(namen = {
			SKEY_MANDANT,
			SKEY_MANDANT_BUCKR,
			SKEY_MANDANT_TABNAME,
			SKEY_MANDANT_BUCKR_TABNAME})
	@DB(len = 3, jdbcType = Types.VARCHAR)
	private String mandant;
	/**
	 * Stored in column "haushalt".
	 */
	@SKey(namen = {
			SKEY_MANDANT_BUCKR,
			SKEY_MANDANT_BUCKR_TABNAME})
	@DB(name = "haushalt", len = 4, jdbcType = Types.VARCHAR)
	private String buckr;
	@SKey(namen = {
			SKEY_MANDANT_TABNAME,
			SKEY_MANDANT_BUCKR_TABNAME})
	@DB(len = 8, jdbcType = Types.VARCHAR)
	@Excel
	private String tabname;
	@DB(len = 4, jdbcType = Types.VARCHAR)
	@Excel
	private String applid;
	/**
	 * Enum kept in a 6-character VARCHAR; every ApplMode value stored here must fit that width.
	 */
	@DB(len = 6, jdbcType = Types.VARCHAR)
	@Excel
	private ApplMode applmode;
	@DB(len = 30, jdbcType = Types.VARCHAR)
	@Excel
	private String bezeichnung;
	/**
	 * Boxed Integer, so a missing version stays null instead of 0.
	 */
	@DB(jdbcType = Types.INTEGER)
	@Excel
	private Integer version;
	
	/**
	 * @return the id
	 */
	@Override
	public Long getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	@Override
	public void setId(Long id) {
		this.id = id;
	}
	/**
	 * @return the mandant
	 */
	@Override
	public String getMandant() {
		return mandant;
	}
	/**
	 * @param mandant the mandant to set
	 */
	@Override
	public void setMandant(String mandant) {
		this.mandant = mandant;
	}
	/**
	 * @return the buckr
	 */
	@Override
	public String getBuckr() {
		return buckr;
	}
	/**
	 * @param buckr the buckr to set
	 */
	@Override
	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}
	/**
	 * @return the tabname
	 */
	public String getTabname() {
		return tabname;
	}
	/**
	 * @param tabname the tabname to set
	 */
	public void setTabname(String tabname) {
		this.tabname = tabname;
	}
	/**
	 * @return the applid
	 */
	public String getApplid() {
		return applid;
	}
	/**
	 * @param applid the applid to set
	 */
	public void setApplid(String applid) {
		this.applid = applid;
	}
	/**
	 * @return the applmode
	 */
	public ApplMode getApplmode() {
		return applmode;
	}
	/**
	 * @param applmode the applmode to set
	 */
	public void setApplmode(ApplMode applmode) {
		this.applmode = applmode;
	}
	/**
	 * @return the bezeichnung
	 */
	public String getBezeichnung() {
		return bezeichnung;
	}
	/**
	 * @param bezeichnung the bezeichnung to set
	 */
	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}
	
	/**
	 * @return the version
	 */
	public Integer getVersion() {
		return version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Same fields as equals; change them together.
		return Objects.hash(buckr, mandant, tabname);
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AnlTab other = (AnlTab) obj;
		return Objects.equals(buckr, other.buckr) && Objects.equals(mandant, other.mandant)
				&& Objects.equals(tabname, other.tabname);
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "AnlTab [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", tabname=" + tabname + ", applid="
				+ applid + ", applmode=" + applmode + ", bezeichnung=" + bezeichnung + ", version=" + version + "]";
	}
	

}
