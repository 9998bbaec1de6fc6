/*
 * Holds a result payload of a batch job in the batchjobresult table, under the same uid, mandant,
 * buckr, jobname and starttime key as the matching BatchJob row. The copying constructor takes
 * those five values from a BatchJob, and the payload is then attached through setData. The payload
 * column is a BLOB written through ObjectConverter. Equality and hashing use only the key fields,
 * so two results of the same job run compare equal whatever their payload.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;
import de.ixnovo.Kai.pojo.converter.ObjectConverter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table(name = "batchjobresult")
public class BatchJobResult implements Serializable, Id {

	/**
	 * Same key name and field set as in BatchJob, which lets a result be matched to its job by the
	 * key values.
	 */
	public static final transient String SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME = "SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME";

	@PKey(identity = true)
	@DB(jdbcType = Types.BIGINT)
	private Long id;
	@SKey(namen = SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME)
	@DB(name = "userid", jdbcType = Types.BIGINT)
	private Long uid;
	@SKey(namen = {
			"SKEY_MANDANT",
			"SKEY_MANDANT_BUCKR",
			"SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME"})
	@DB(len = 3, jdbcType = Types.VARCHAR)
	private String mandant;
	@SKey(namen = {
			"SKEY_MANDANT_BUCKR",
			"SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME"})
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String buckr;
	@SKey(namen = SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME)
	@DB(len = 100, jdbcType = Types.VARCHAR)
	private String jobname;
	@SKey(namen = SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME)
    @JsonSerialize(using=JSONTimestampConverter.class)
	@DB(jdbcType = Types.TIMESTAMP)
	private Timestamp starttime;
	/**
	 * Declared as Object, so the payload can be any value ObjectConverter handles; both
	 * constructors leave it null.
	 */
	@DB(jdbcType = Types.BLOB, converter = ObjectConverter.class)
	private Object data;
	
	public BatchJobResult() {
		
	}
	
	/**
	 * Copies only the key fields, including the starttime that BatchJob already cut to whole
	 * seconds; id and data stay null until they are set.
	 */
	public BatchJobResult(BatchJob values) {
		uid = values.getUid();
		mandant = values.getMandant();
		buckr = values.getBuckr();
		jobname = values.getJobname();
		starttime = values.getStarttime();
	}
	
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
	 * @return the uid
	 */
	public Long getUid() {
		return uid;
	}
	/**
	 * @param uid the uid to set
	 */
	public void setUid(Long uid) {
		this.uid = uid;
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
	 * @return the jobname
	 */
	public String getJobname() {
		return jobname;
	}
	/**
	 * @param jobname the jobname to set
	 */
	public void setJobname(String jobname) {
		this.jobname = jobname;
	}
	/**
	 * @return the starttime
	 */
	public Timestamp getStarttime() {
		return starttime;
	}
	/**
	 * @param starttime the starttime to set
	 */
	public void setStarttime(Timestamp starttime) {
		this.starttime = starttime;
	}
	/**
	 * @return the data
	 */
	public Object getData() {
		return data;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(Object data) {
		this.data = data;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Consistent with equals: built from the five key fields only, never from id or data.
		return Objects.hash(buckr, jobname, mandant, starttime, uid);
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
		BatchJobResult other = (BatchJobResult) obj;
		// A result equals another when all five key fields match, the same rule BatchJob applies.
		return Objects.equals(buckr, other.buckr) && Objects.equals(jobname, other.jobname)
				&& Objects.equals(mandant, other.mandant) && Objects.equals(starttime, other.starttime)
				&& Objects.equals(uid, other.uid);
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// data is left out of the text, so the payload is never printed.
		return "BatchJobResult [id=" + id + ", uid=" + uid + ", mandant=" + mandant + ", buckr=" + buckr + ", jobname="
				+ jobname + ", starttime=" + starttime + "]";
	}
	
}
