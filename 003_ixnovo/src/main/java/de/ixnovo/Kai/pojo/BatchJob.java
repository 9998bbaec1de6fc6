/*
 * Records one Spring Batch job execution as a row of the batchjob table, keyed by user id,
 * mandant, buckr, job name and start time. The JobExecution constructor reads the identifying
 * values once from the job parameters and job instance, then calls update. Update copies the
 * values that change while the job runs: the execution id, end time, record count and exit status.
 * Update can be called again with later snapshots of the same execution, and it never touches the
 * key fields. BatchJobResult is built from an instance of this class and copies its key fields.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Kai.pojo.converter.JSONTimestampConverter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameter;

@AutoProperty
@Table(name = "batchjob")
public class BatchJob implements Serializable, Id, MaBu {

	/**
	 * Names the secondary key made of uid, mandant, buckr, jobname and starttime; BatchJobResult
	 * uses the same string over the same fields.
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
	/**
	 * Start time is part of the secondary key and of equals and hashCode, so the constructor
	 * stores it only to whole seconds.
	 */
	@SKey(namen = SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME)
    @JsonSerialize(using=JSONTimestampConverter.class)
	@DB(jdbcType = Types.TIMESTAMP)
	private Timestamp starttime;
    @JsonSerialize(using=JSONTimestampConverter.class)
	@DB(jdbcType = Types.TIMESTAMP)
	private Timestamp endtime;
	@DB(len = 2500, jdbcType = Types.VARCHAR)
	private String exitcode;
	@DB(len = 2500, jdbcType = Types.VARCHAR)
	private String exitmessage;
	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String resulttype;
	
	private Long jeid;
	private Integer totalrecordcount;
	
	public BatchJob() {
		
	}
	
	/**
	 * Expects the job parameters uid and buckr, with buckr holding a Buchungskreis; without a
	 * buckr parameter getParameter returns null, and a value of another type fails the cast.
	 */
	public BatchJob(JobExecution e) {
		uid = e.getJobParameters().getLong("uid");
		JobParameter<?> jpBuckr = e.getJobParameters().getParameter("buckr");
		mandant = ((Buchungskreis) jpBuckr.getValue()).getMandant();
		buckr = ((Buchungskreis) jpBuckr.getValue()).getBuckr();
        jobname = e.getJobInstance().getJobName();
        // A null start time stays null; otherwise fractions are dropped, e.g. 10:15:30.742 becomes
        // 10:15:30, and a BatchJobResult copies this same value into its key.
        starttime = e.getStartTime()==null ? null : Timestamp.valueOf(e.getStartTime().truncatedTo(ChronoUnit.SECONDS));
        update(e);
	}
	
	/**
	 * Refreshes only the values that change during a run; uid, mandant, buckr, jobname and
	 * starttime are left alone, so repeated calls keep equals and hashCode unchanged.
	 */
	public void update(JobExecution e) {
        jeid = e.getId();
        // End time is null until the execution has finished and is cut to whole seconds like the
        // start time.
        endtime = e.getEndTime()==null ? null : Timestamp.valueOf(e.getEndTime().truncatedTo(ChronoUnit.SECONDS));
        // Stores -1 when the execution context has no totalrecordcount entry, which keeps a
        // missing count apart from a count of zero.
        totalrecordcount = e.getExecutionContext().getInt("totalrecordcount", -1);
        exitcode = e.getExitStatus().getExitCode();
        exitmessage = e.getExitStatus().getExitDescription();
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
	 * @return the endtime
	 */
	public Timestamp getEndtime() {
		return endtime;
	}
	/**
	 * @param endtime the endtime to set
	 */
	public void setEndtime(Timestamp endtime) {
		this.endtime = endtime;
	}
	/**
	 * @return the exitcode
	 */
	public String getExitcode() {
		return exitcode;
	}
	/**
	 * @param exitcode the exitcode to set
	 */
	public void setExitcode(String exitcode) {
		this.exitcode = exitcode;
	}
	/**
	 * @return the exitmessage
	 */
	public String getExitmessage() {
		return exitmessage;
	}
	/**
	 * @param exitmessage the exitmessage to set
	 */
	public void setExitmessage(String exitmessage) {
		this.exitmessage = exitmessage;
	}
	/**
	 * @return the resulttype
	 */
	public String getResulttype() {
		return resulttype;
	}
	/**
	 * @param resulttype the resulttype to set
	 */
	public void setResulttype(String resulttype) {
		this.resulttype = resulttype;
	}
	/**
	 * @return the jeid
	 */
	public Long getJeid() {
		return jeid;
	}
	/**
	 * @param jeid the jeid to set
	 */
	public void setJeid(Long jeid) {
		this.jeid = jeid;
	}

	/**
	 * @return the totalrecordcount
	 */
	public Integer getTotalrecordcount() {
		return totalrecordcount;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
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
		BatchJob other = (BatchJob) obj;
		// Two jobs are equal when uid, mandant, buckr, jobname and starttime match, even if their
		// ids, end times or exit values differ; hashCode uses the same five fields.
		return Objects.equals(buckr, other.buckr) && Objects.equals(jobname, other.jobname)
				&& Objects.equals(mandant, other.mandant) && Objects.equals(starttime, other.starttime)
				&& Objects.equals(uid, other.uid);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "BatchJob [id=" + id + ", uid=" + uid + ", mandant=" + mandant + ", buckr=" + buckr + ", jobname="
				+ jobname + ", starttime=" + starttime + ", endtime=" + endtime + ", exitcode=" + exitcode
				+ ", exitmessage=" + exitmessage + ", resulttype=" + resulttype + ", jeid=" + jeid
				+ ", totalrecordcount=" + totalrecordcount + "]";
	}

}
