package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.shared.enumeration.DocumentCategory;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * A user's saved print settings per mandant, buckr and document category; name lets one user keep
 * several of them.
 */
@AutoProperty
@Table(name="printoptions")
public class PrintOptions implements Serializable, Id {
	
	/**
	 * SKEY MANDANT BUCKR USERID DOCCAT
	 */
	public static final transient String SKEY_MANDANT_BUCKR_USERID_DOCCAT = "SKEY_MANDANT_BUCKR_USERID_DOCCAT";
	/**
	 * Adds name to the key above, so the shorter key can match several rows that differ only by
	 * name.
	 */
	public static final transient String SKEY_MANDANT_BUCKR_USERID_DOCCAT_NAME = "SKEY_MANDANT_BUCKR_USERID_DOCCAT_NAME";
	@PKey(identity=true)
	@DB(jdbcType=Types.BIGINT)
	private Long id;
	
	@SKey(namen={SKEY_MANDANT_BUCKR_USERID_DOCCAT, SKEY_MANDANT_BUCKR_USERID_DOCCAT_NAME})
	@DB(jdbcType=Types.VARCHAR, len=3)
	private String mandant;
	@SKey(namen={SKEY_MANDANT_BUCKR_USERID_DOCCAT, SKEY_MANDANT_BUCKR_USERID_DOCCAT_NAME})
	@DB(jdbcType=Types.VARCHAR, len=4)
	private String buckr;
	@SKey(namen={SKEY_MANDANT_BUCKR_USERID_DOCCAT, SKEY_MANDANT_BUCKR_USERID_DOCCAT_NAME})
	@DB(jdbcType=Types.VARCHAR, len=50)
	private String userid;
	/**
	 * The enum is mapped to a VARCHAR of length 10, so every constant name of DocumentCategory
	 * must fit in it.
	 */
	@SKey(namen={SKEY_MANDANT_BUCKR_USERID_DOCCAT, SKEY_MANDANT_BUCKR_USERID_DOCCAT_NAME})
	@DB(jdbcType=Types.VARCHAR, len=10)
	private DocumentCategory doccat;
	@SKey(namen={SKEY_MANDANT_BUCKR_USERID_DOCCAT_NAME})
	@DB(jdbcType=Types.VARCHAR, len=20)
	private String name;
	
	/**
	 * Stored as CLOB with no length limit; its content format is not checked here.
	 */
	@DB(jdbcType=Types.CLOB)
	private String sortfields;
	/**
	 * An Integer that can be null, so callers must handle an unset value before unboxing.
	 */
	@DB(jdbcType=Types.INTEGER)
	private Integer maxgwidx;
	@DB(jdbcType=Types.BOOLEAN)
	private Boolean nurgefuelltefelder;
	@DB(jdbcType=Types.BOOLEAN)
	private Boolean mitallghist;
	@DB(jdbcType=Types.CLOB)
	private String fieldsandhist;
	
	/* (non-Javadoc)
	 * @see de.ixnovo.Kai.pojo.Id#getId()
	 */
	@Override
	public Long getId() {
		return id;
	}
	/* (non-Javadoc)
	 * @see de.ixnovo.Kai.pojo.Id#setId(java.lang.Long)
	 */
	@Override
	public void setId(Long id) {
		this.id = id;
	}
	/**
	 * @return the mandant
	 */
	public String getMandant() {
		return mandant;
	}
	/**
	 * @param mandant the mandant to set
	 */
	public void setMandant(String mandant) {
		this.mandant = mandant;
	}
	/**
	 * @return the buckr
	 */
	public String getBuckr() {
		return buckr;
	}
	/**
	 * @param buckr the buckr to set
	 */
	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}
	/**
	 * @return the userid
	 */
	public String getUserid() {
		return userid;
	}
	/**
	 * @param userid the userid to set
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}
	/**
	 * @return the doccat
	 */
	public DocumentCategory getDoccat() {
		return doccat;
	}
	/**
	 * @param doccat the doccat to set
	 */
	public void setDoccat(DocumentCategory doccat) {
		this.doccat = doccat;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the sortfields
	 */
	public String getSortfields() {
		return sortfields;
	}
	/**
	 * @param sortfields the sortfields to set
	 */
	public void setSortfields(String sortfields) {
		this.sortfields = sortfields;
	}
	/**
	 * @return the maxgwidx
	 */
	public Integer getMaxgwidx() {
		return maxgwidx;
	}
	/**
	 * @param maxgwidx the maxgwidx to set
	 */
	public void setMaxgwidx(Integer maxgwidx) {
		this.maxgwidx = maxgwidx;
	}
	/**
	 * @return the nurgefuelltefelder
	 */
	public Boolean getNurgefuelltefelder() {
		return nurgefuelltefelder;
	}
	/**
	 * @param nurgefuelltefelder the nurgefuelltefelder to set
	 */
	public void setNurgefuelltefelder(Boolean nurgefuelltefelder) {
		this.nurgefuelltefelder = nurgefuelltefelder;
	}
	/**
	 * @return the mitallghist
	 */
	public Boolean getMitallghist() {
		return mitallghist;
	}
	/**
	 * @param mitallghist the mitallghist to set
	 */
	public void setMitallghist(Boolean mitallghist) {
		this.mitallghist = mitallghist;
	}
	/**
	 * @return the fieldsandhist
	 */
	public String getFieldsandhist() {
		return fieldsandhist;
	}
	/**
	 * @param fieldsandhist the fieldsandhist to set
	 */
	public void setFieldsandhist(String fieldsandhist) {
		this.fieldsandhist = fieldsandhist;
	}
	/**
	 * Uses the same five fields as equals, matching SKEY_MANDANT_BUCKR_USERID_DOCCAT_NAME; id and
	 * the option values are left out.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(buckr, doccat, mandant, name, userid);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PrintOptions other = (PrintOptions) obj;
		// doccat is an enum, so == is enough; Objects.equals treats two nulls as equal for the
		// other fields.
		return Objects.equals(buckr, other.buckr) && doccat == other.doccat && Objects.equals(mandant, other.mandant)
				&& Objects.equals(name, other.name) && Objects.equals(userid, other.userid);
	}
	@Override
	public String toString() {
		return "PrintOptions [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", userid=" + userid
				+ ", doccat=" + doccat + ", name=" + name + ", sortfields=" + sortfields + ", maxgwidx=" + maxgwidx
				+ ", nurgefuelltefelder=" + nurgefuelltefelder + ", mitallghist=" + mitallghist + ", fieldsandhist="
				+ fieldsandhist + "]";
	}
}
