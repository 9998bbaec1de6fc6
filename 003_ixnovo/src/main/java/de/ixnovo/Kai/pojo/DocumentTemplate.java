/*
 * Holds one document template row: mandant, buckr and templateid identify it, while name,
 * description, title, type, category, file name, author, modification time, file size, a
 * subscribed flag and a signature describe it. The @Table and field annotations give the table
 * name, column lengths and JDBC types. The SKEY_ constants name key groups whose fields run from
 * broad to narrow. Getters and setters expose every field without checks. equals and hashCode
 * compare only the three identifying strings, so the generated id and all descriptive data play no
 * part in equality.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.shared.enumeration.DocumentCategory;
import de.ixnovo.Kai.shared.enumeration.DocumentType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table(name = "documenttemplate")
public class DocumentTemplate implements Serializable, Id {

	public final static transient String	SKEY_MANDANT				= "SKEY_MANDANT";
	public final static transient String	SKEY_MANDANT_BUCKR			= "SKEY_MANDANT_BUCKR";
	public final static transient String	SKEY_MANDANT_BUCKR_TEMPLATEID	= "SKEY_MANDANT_BUCKR_TEMPLATEID";
	public final static transient String	SKEY_MANDANT_BUCKR_SUBSCRIBED	= "SKEY_MANDANT_BUCKR_SUBSCRIBED";

	/**
	 * The id is left out of equals and hashCode, so a template read back with its id still equals
	 * an unsaved one with the same mandant, buckr and templateid.
	 */
	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long								id;

	/**
	 * mandant is listed in all four key groups, so every key starts with it; buckr joins from the
	 * second group on.
	 */
	@SKey(namen = { SKEY_MANDANT, SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_TEMPLATEID, SKEY_MANDANT_BUCKR_SUBSCRIBED })
	@DB(len = 3, jdbcType = Types.VARCHAR)
	private String							mandant;
	@SKey(namen = { SKEY_MANDANT_BUCKR, SKEY_MANDANT_BUCKR_TEMPLATEID, SKEY_MANDANT_BUCKR_SUBSCRIBED })
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String							buckr;
	/**
	 * templateid belongs only to SKEY_MANDANT_BUCKR_TEMPLATEID, the group whose three fields are
	 * exactly the ones equals and hashCode use.
	 */
	@SKey(namen = { SKEY_MANDANT_BUCKR_TEMPLATEID })
	@DB(len = 36, jdbcType = Types.VARCHAR)
	private String							templateid;
	@DB(len = 100, jdbcType = Types.VARCHAR)
	private String							name;
	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String							description;
	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String							title;
	@DB(len = 10, jdbcType = Types.VARCHAR)
	private DocumentType					doctype;
	@DB(len = 10, jdbcType = Types.VARCHAR)
	private DocumentCategory				doccat;
	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String							filename;
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String							author;
	@DB(jdbcType = Types.TIMESTAMP)
	private Timestamp						lastmodified;
	@DB(jdbcType = Types.BIGINT)
	private Long							filesize;
	/**
	 * Together with mandant and buckr, this flag forms SKEY_MANDANT_BUCKR_SUBSCRIBED.
	 */
	@SKey(namen = { SKEY_MANDANT_BUCKR_SUBSCRIBED })
	@DB(jdbcType = Types.BOOLEAN)
	private Boolean							subscribed;
	@DB(len = 100, jdbcType = Types.VARCHAR)
	private String							signature;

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

	public String getTemplateid() {
		return templateid;
	}

	public void setTemplateid(String templateid) {
		this.templateid = templateid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String bezeichnung) {
		this.description = bezeichnung;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public DocumentType getDoctype() {
		return doctype;
	}

	public void setDoctype(DocumentType doctype) {
		this.doctype = doctype;
	}

	public DocumentCategory getDoccat() {
		return doccat;
	}

	public void setDoccat(DocumentCategory doccat) {
		this.doccat = doccat;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Timestamp getLastmodified() {
		return lastmodified;
	}

	public void setLastmodified(Timestamp updtime) {
		this.lastmodified = updtime;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String upduser) {
		this.author = upduser;
	}

	public Long getFilesize() {
		return filesize;
	}

	public void setFilesize(Long filesize) {
		this.filesize = filesize;
	}

	/**
	 * Returns the Boolean wrapper, so a caller that unboxes it gets a NullPointerException when
	 * the flag was never set.
	 */
	public Boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(Boolean abonniert) {
		this.subscribed = abonniert;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signatur) {
		this.signature = signatur;
	}

	/**
	 * Combines buckr, mandant and templateid with the 31-multiplier scheme, counting a null field
	 * as 0, so equal templates always hash alike. Example: with all three null, the result is
	 * ((31*1+0)*31+0)*31+0 = 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buckr == null) ? 0 : buckr.hashCode());
		result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
		result = prime * result + ((templateid == null) ? 0 : templateid.hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, then compares buckr, mandant and templateid pairwise,
	 * with null equal to null. Two templates with different ids, names or files but the same three
	 * keys are equal, so only one of them survives in a hash set.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DocumentTemplate other = (DocumentTemplate) obj;
		if (buckr == null) {
			if (other.buckr != null) {
				return false;
			}
		} else if (!buckr.equals(other.buckr)) {
			return false;
		}
		if (mandant == null) {
			if (other.mandant != null) {
				return false;
			}
		} else if (!mandant.equals(other.mandant)) {
			return false;
		}
		if (templateid == null) {
			if (other.templateid != null) {
				return false;
			}
		} else if (!templateid.equals(other.templateid)) {
			return false;
		}
		return true;
	}

	/**
	 * Lists every field including id, so two templates that equals treats as the same can still
	 * print differently.
	 */
	@Override
	public String toString() {
		return "DocumentTemplate [id=" + id + ", mandant=" + mandant + ", buckr=" + buckr + ", templateid="
				+ templateid + ", name=" + name + ", description=" + description + ", title=" + title + ", doctype=" + doctype
				+ ", doccat=" + doccat + ", filename=" + filename + ", author=" + author + ", lastmodified=" + lastmodified
				+ ", filesize=" + filesize + ", subscribed=" + subscribed + ", signature=" + signature + "]";
	}

}
