/*
 * Starts Spring Batch jobs and keeps their bookkeeping. Each launch passes job parameters that
 * identify the user, the Buchungskreis and a millisecond timestamp. saveBatchJob records each
 * job's outcome in BATCHJOB and its output bytes in BATCHJOBRESULT, and the other methods list,
 * delete, flag for cancellation and stream those results. Rows of both tables are matched through
 * the named search key SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME, using a BatchJobResult built from
 * the BatchJob. Listing and deletion also scan the Spring Batch JobRepository and match executions
 * by their "uid" and "buckr" parameters. Cancellation is an in-memory set of execution ids that
 * isBatchJobCancelled reads.
 */
package de.ixnovo.Kai.server.services.batchService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.BatchJobResult;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ImportItemType;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.spring.SQLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.mina.util.ConcurrentHashSet;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class BatchServiceImpl extends AbstractKaiServiceImpl implements BatchService {
    /**
     * Holds execution ids passed to cancelBatchJob, in memory only. The set is concurrent, so adds
     * and lookups from separate threads need no locking. Entries are only added and read in this
     * class, and none survive a restart of the service.
     */
    private Set<Long> cancelBatchJobSet = new ConcurrentHashSet<>();

    /**
     * Spring Batch metadata store. It is searched for JobExecutions that belong to BATCHJOB rows,
     * and those executions are deleted together with the rows.
     */
    @Autowired
    private JobRepository  jobRepository;

    /**
     * Launcher used by every create method. Whatever JobExecution it returns is wrapped into the
     * BatchJob handed back to the caller.
     */
    @Autowired
    private JobLauncher kaiJobLauncher;

    /**
     * Job beans are looked up here by name at launch time, so each job name passed in must match a
     * bean of type Job.
     */
    @Autowired
    private ApplicationContext appCtx;

    public BatchServiceImpl() {
    }

    @Override
    public BatchJob getBatchJobById(User user, Long id) throws ServiceException {
        // Looks up the row by primary key only; the user argument plays no part in the lookup.
        return getPojoById(id, BatchJob.class);
    }

    @Override
    public BatchJob getBatchJob(User user, BatchJob batchJob) throws ServiceException {
        // Finds the stored BATCHJOB row that has the same search-key values as the given job;
        // saveBatchJob treats a null return as "no such row yet".
        return SQLHelper.selectSearchKey(getSql(), batchJob, "SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME");
    }

    @Override
    public List<BatchJob> getBatchJobList(User user, Buchungskreis buckr) throws ServiceException {
        // Starts from the stored rows of this Buchungskreis that belong to the calling user. They
        // are copied into an ArrayList because toList() is unmodifiable and addAll runs on this
        // list below.
        List<BatchJob> result = new ArrayList<>(getAllPojos(buckr, BatchJob.class, false).stream().filter(bj -> bj.getUid().equals(user.getId())).toList());
        // zusätzlich prüfen, ob im Spring Batch Repository noch echte JobExecutions liegen, die nicht in unserer BATCHJOB liegen
        List<BatchJob> bjList = jobRepository.getJobNames().stream()
            .map(jobName -> jobRepository.findJobInstancesByName(jobName, 0, 999))
            .flatMap(Collection::stream)
            .map(jobInstance -> jobRepository.findJobExecutions(jobInstance))
            .flatMap(Collection::stream)
            .filter(jobExecution -> {
                // Executions whose "uid" parameter is not the user's id are dropped, and so are
                // executions that have no "uid" at all, since equals against null is false.
                if (!user.getId().equals(jobExecution.getJobParameters().getLong("uid")))
                    return false;
                // The create methods stored the Buchungskreis object as a non-identifying job
                // parameter, so it is cast back here to compare its Mandant and Buchungskreis
                // code.
                Buchungskreis jpBuckr = (Buchungskreis) jobExecution.getJobParameters().getParameter("buckr").getValue();
                if (jpBuckr == null)
                    return false;
                // An execution is kept when both its Mandant and its Buchungskreis code match.
                // Unlike getJobExecutionList, the start time is not compared here.
                if (buckr.getMandant().equals(jpBuckr.getMandant()) && buckr.getBuckr().equals(jpBuckr.getBuckr()))
                    return true;
                return false;
            })
            .map(jobExecution -> new BatchJob(jobExecution))
            .filter(batchJob -> !result.contains(batchJob))
            .toList();
        // The result holds the stored rows first, followed by the executions that exist only in
        // the repository.
        result.addAll(bjList);
        return result;
    }

    /**
     * Inserts one BATCHJOBRESULT row and streams len bytes from is into the data column, so the
     * content is never held in memory here. The caller owns the stream and closes it. Any SQL
     * error propagates, but the statement is still closed and the connection is still released.
     */
    private void streamToDb(BatchJobResult batchJobResult, InputStream is, long len) throws Throwable {
        Connection con = getSql().getConnection();
        try {
            PreparedStatement ps = con.prepareStatement("insert into batchjobresult (userid,mandant,buckr,jobname,starttime,data) values(?,?,?,?,?,?)");
            try {
                ps.setLong(1, batchJobResult.getUid());
                ps.setString(2, batchJobResult.getMandant());
                ps.setString(3, batchJobResult.getBuckr());
                ps.setString(4, batchJobResult.getJobname());
                ps.setTimestamp(5, batchJobResult.getStarttime());
                // len must match the bytes the stream delivers. Callers pass either the file
                // length or the size of the byte array they stream.
                ps.setBinaryStream(6, is, len);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            getSql().releaseConnection(con);
        }
    }

    /**
     * Accepted results are null, which leaves BATCHJOBRESULT untouched, and a Path whose file
     * becomes the stored content. void.class deletes the old content and writes nothing new, and a
     * Throwable has its stack trace stored as text. Any other result type raises a
     * ServiceException. The BATCHJOB row is then inserted or updated.
     */
    @Override
    @Transactional
    public BatchJob saveBatchJob(User user, BatchJob batchJob, Object result) throws ServiceException {
        // A job without an id takes the id of an existing row with the same search key, so the
        // write below overwrites that row and adds no second one.
        if (batchJob.getId() == null) {
            // wir suchen den BATCHJOB nach dem Suchschlüssel, um ggfls. überschreiben zu können.
            BatchJob oldBatchJob = getBatchJob(user, batchJob);
            if (oldBatchJob != null)
                batchJob.setId(oldBatchJob.getId());
        }

        // exception will jetzt im exitmessage
        if (result instanceof Throwable) {
            // For an error result, the message of the Throwable becomes the exit message and the
            // content type becomes plain text.
            batchJob.setResulttype("text/plain");
            batchJob.setExitmessage(((Throwable)result).getMessage());
        }

        if (result != null) {
            BatchJobResult batchJobResult = new BatchJobResult(batchJob);
            // Earlier result bytes for the same key are removed first, so the insert below leaves
            // at most one row per key. For void.class this deletion is the only effect.
            SQLHelper.deleteSearchKey(getSql(), batchJobResult, "SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME");

            if (result instanceof Path) {
                // A file result needs a content type set by the caller. Without one the
                // ServiceException is raised after the old content was already deleted.
                if (batchJob.getResulttype() == null)
                    throw new ServiceException("BatchJob: ResultType nicht spezifiziert.");
                File inFile = ((Path) result).toFile();
                // The file is streamed with its byte length, and try-with-resources closes the
                // stream once streamToDb returns or fails.
                try (InputStream is = new FileInputStream(inFile)) {
                    streamToDb(batchJobResult, is, inFile.length());
                } catch (Throwable t) {
                    // A failed read or insert marks the job as FAILED. result is replaced by that
                    // Throwable, so the block below stores its stack trace in place of the file.
                    result = t;
                    batchJob.setExitcode(ExitStatus.FAILED.getExitCode());
                    batchJob.setResulttype("text/plain");
                    batchJob.setExitmessage(((Throwable) result).getMessage());
                }
            } else if (result != void.class && !(result instanceof Throwable)) {
                throw new ServiceException("Unbekannte RESULT-Klasse: " + result.getClass());
            }

            // Reached both for a Throwable passed in and for one caught while streaming the file.
            if (result instanceof Throwable) {
                // wir speichern die Fehlermeldung als Inhalt ab.
                try (ByteArrayOutputStream out = new ByteArrayOutputStream(); PrintStream writer = new PrintStream(out)) {
                    ((Throwable)result).printStackTrace(writer);
                    // The whole stack trace is written to out first and then streamed from a byte
                    // copy whose length is out.size().
                    try (ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray())) {
                        streamToDb(batchJobResult, in, out.size());
                        batchJob.setResulttype("text/plain");
                    }
                } catch (Throwable t) {
                    // If even the stack trace cannot be stored, the job is FAILED with no content
                    // type, so no readable result is offered. The exit message stays that of the
                    // original error.
                    batchJob.setResulttype(null);
                    batchJob.setExitcode(ExitStatus.FAILED.getExitCode());
                    batchJob.setResulttype(null);
                    batchJob.setExitmessage(((Throwable) result).getMessage());
                }
            }
        }

        // Exit messages are capped at 2500 characters. A 3000-character message is logged with its
        // length and its full text, then cut to its first 2500 characters.
        if (batchJob.getExitmessage() != null && batchJob.getExitmessage().length() > 2500) {
            B2Protocol.getInstance().severe("BatchJob.getExitMessage() zu lang (" + batchJob.getExitmessage().length() + ":");
            B2Protocol.getInstance().severe(batchJob.getExitmessage());
            batchJob.setExitmessage(batchJob.getExitmessage().substring(0, 2500));
        }
        // A null id here means the caller gave none and the search-key lookup found none.
        if (batchJob.getId() == null) {
            SQLHelper.insert(getSql(), batchJob);
        } else {
            SQLHelper.updatePrimaryKey(getSql(), batchJob);
        }
        return batchJob;
    }

    @Override
    @Transactional
    public BatchJob saveBatchJob(User user, BatchJob batchJob, Object result, List<String> protocol, Throwable error) throws ServiceException {
        if (error != null)
            return saveBatchJob(user, batchJob, error);

        // A null or empty protocol adds nothing, so result is saved unchanged.
        if (protocol == null || protocol.isEmpty())
            return saveBatchJob(user, batchJob, result);

        if (result != null) {
            // Ergebnisdatei vorhanden: das Protokoll wird die Meldung des Jobs
            if (batchJob.getExitmessage() == null || batchJob.getExitmessage().isBlank())
                batchJob.setExitmessage(String.join("\n", protocol));
            return saveBatchJob(user, batchJob, result);
        }

        // sonst wird das Protokoll als Text gespeichert
        Path protocolFile = null;
        try {
            // The temporary file lets the protocol go through the Path branch of saveBatchJob.
            // That branch needs the content type, which is set next.
            protocolFile = Files.createTempFile("KAI", ".txt");
            Files.write(protocolFile, protocol, StandardCharsets.UTF_8);
            batchJob.setResulttype("text/plain");
            // The nested save streams the file completely before it returns, so the deletion in
            // finally runs only after the text is in the database.
            return saveBatchJob(user, batchJob, protocolFile);
        } catch (IOException e) {
            throw new ServiceException(e);
        } finally {
            // A failure while deleting the temporary file is only logged, so it neither hides the
            // saved job nor replaces an exception already thrown.
            try {
                if (protocolFile != null)
                    Files.deleteIfExists(protocolFile);
            } catch (IOException e) {
                B2Protocol.getInstance().printError(e);
            }
        }
    }

    /**
     * Finds the repository executions that belong to one stored job. They must share its uid (this
     * check is skipped when user is null), its Mandant and Buchungskreis code, and its start time
     * to the second. Only the first 999 instances of each job name are examined.
     */
    private List<JobExecution> getJobExecutionList(User user, BatchJob batchJob) {
        return jobRepository.getJobNames().stream()
            .map(jobName -> jobRepository.findJobInstancesByName(jobName, 0, 999))
            .flatMap(Collection::stream)
            .map(jobInstance -> jobRepository.findJobExecutions(jobInstance))
            .flatMap(Collection::stream)
            .filter(jobExecution -> {
                if (user != null && !user.getId().equals(jobExecution.getJobParameters().getLong("uid")))
                    return false;
                Buchungskreis jpBuckr = (Buchungskreis) jobExecution.getJobParameters().getParameter("buckr").getValue();
                if (jpBuckr == null)
                    return false;
                if (batchJob.getMandant().equals(jpBuckr.getMandant()) && batchJob.getBuckr().equals(jpBuckr.getBuckr())) {
                    // Clearing the nanoseconds drops the milliseconds as well. An execution
                    // started at 12:00:05.742 therefore compares as 12:00:05.000, and it matches a
                    // stored start time only if that time has no fraction.
                    Timestamp ts = Timestamp.valueOf(jobExecution.getStartTime());
                    ts.setNanos(0);
                    if (batchJob.getStarttime().getTime() != ts.getTime())
                        return false;
                    return true;
                }
                return false;
            })
            .toList();
    }

    @Override
    @Transactional
    public Boolean deleteBatchJob(User user, BatchJob batchJob) throws ServiceException {
        // Repository executions are deleted before the BATCHJOB row, so they are gone even when
        // the row delete below removes nothing.
        getJobExecutionList(user, batchJob).forEach(je -> jobRepository.deleteJobExecution(je));
        // The result bytes are deleted only when a BATCHJOB row was actually removed; otherwise
        // the method returns false.
        if (SQLHelper.deletePrimaryKey(getSql(), batchJob) > 0) {
            // BATCHJOBRESULT löschen
            SQLHelper.deleteSearchKey(getSql(), new BatchJobResult(batchJob), "SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME");
            return true;
        }
        return false;
    }

    @Override
    @Transactional
    public Integer deleteAllBatchJobs(Date deleteBefore) throws ServiceException {
        // Loads the BATCHJOB rows of all users and filters them in memory. Only jobs with an end
        // time strictly before deleteBefore are kept, so jobs without an end time are never
        // deleted here.
        List<BatchJob> batchJobList = SQLHelper.selectAll(getSql(), BatchJob.class);
        batchJobList = batchJobList.stream().filter(bj -> bj.getEndtime() != null && bj.getEndtime().before(deleteBefore)).toList();
        // A non-null return from batchDelete is treated as failure and raises an exception before
        // any result rows or executions are touched.
        if (SQLHelper.batchDelete(getSql(), batchJobList) != null)
            throw new ServiceException("Fehler beim Löschen veralteter BatchJobs.");
        // BATCHJOBRESULT-Einträge löschen, zu denen kein BATCHJOB mehr existiert
        if (Arrays.asList("MySql", "MariaDB", "MSSql").contains(getSql().getDataBaseType()))
            SQLHelper.executeUpdate(getSql(), "delete bjr from batchjobresult bjr left join batchjob bj on bj.userid=bjr.userid and bj.mandant=bjr.mandant and bj.jobname=bjr.jobname and bj.starttime=bjr.starttime where bj.id is null", null);
        else
            SQLHelper.executeUpdate(getSql(), "delete from batchjobresult where not exists (select bj.id from batchjob bj where bj.userid=batchjobresult.userid and bj.mandant=batchjobresult.mandant and bj.jobname=batchjobresult.jobname and bj.starttime=batchjobresult.starttime)", null);
        // zugehörige JobExecutions löschen
        batchJobList.forEach(bj -> getJobExecutionList(null, bj).forEach(je -> jobRepository.deleteJobExecution(je)));
        // The count is the number of jobs selected and deleted, not the number of result rows or
        // executions removed.
        return batchJobList.size();
    }

    @Override
    @Transactional
    public Boolean cancelBatchJob(User user, BatchJob batchJob) throws ServiceException {
        // Returns true when the execution id is newly flagged and false when it was already
        // flagged. jeid must be set on the passed job.
        return cancelBatchJobSet.add(batchJob.getJeid());
    }

    @Override
    public Boolean isBatchJobCancelled(Long jeid) {
        // Only sees flags set through cancelBatchJob in this same running instance.
        return cancelBatchJobSet.contains(jeid);
    }

    /**
     * Copies the data blob of the first matching BATCHJOBRESULT row into out. It writes nothing
     * when no row exists and leaves out open.
     */
    @Override
    public void streamBatchJobResult(User user, BatchJob batchJob, OutputStream out) throws ServiceException {
        try {
            ResultSet rs = SQLHelper.selectAllSearchKeyResultSet(getSql(), new BatchJobResult(batchJob), "SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME");
            try {
                if (rs.next()) {
                    Blob blob = rs.getBlob("data");
                    try (InputStream in = blob.getBinaryStream()) {
                        in.transferTo(out);
                    }
                }
            } finally {
                // The result set is closed through the SQL helper even when reading the blob or
                // writing to out fails.
                getSql().close(rs);
            }
        } catch (SQLException | IOException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Returns the byte length of the first matching data column, or 0 when there is no result row.
     * SQL Server uses len(data); every other database uses length(data).
     */
    @Override
    public Integer getBatchJobResultSize(User user, BatchJob batchJob) throws ServiceException {
        BatchJobResult search = new BatchJobResult(batchJob);
        try {
            String select = "select ";
            if (getSql().getDataBaseType().equals("MSSql"))
                select += " len(data)";
            else
                select += " length(data)";
            // The WHERE clause and its parameter list are both built from the same search key with
            // "=", so the placeholders and the values line up.
            ResultSet rs = SQLHelper.selectAll(getSql(),
                    select + " from batchjobresult where " + SQLHelper.createSearchKeyWhereString(BatchJobResult.class, null, "SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME", "="),
                    Arrays.asList(SQLHelper.getSearchKeyParameter(search, null, "SKEY_UID_MANDANT_BUCKR_JOBNAME_STARTTIME", "=")));
            try {
                if (rs.next())
                    return rs.getInt(1);
                return 0;
            } finally {
                getSql().close(rs);
            }
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public BatchJob createInventarPrintJob(User user, String guid, Suchkriterium suchkriterium, String[] rubriken, String[] order) throws ServiceException {
        // The caller's Suchkriterium is changed in place: it receives the user's userid, which is
        // a different getter from the numeric id sent as "uid".
        suchkriterium.setUserid(user.getUserid());
        try {
            // The Buchungskreis is resolved through the Mandanten service from the Mandant and
            // Buchungskreis code stored in the Suchkriterium.
            Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, suchkriterium.getMandant(), suchkriterium.getBuckr());
            // Only "zeitstempel" is identifying, so each launch in a different millisecond starts
            // a new job instance; the other parameters travel with the execution. A null guid
            // becomes "" and null rubriken become an empty array. order must not be null, because
            // Arrays.asList throws on a null array.
            JobParameters jobParameters = new JobParametersBuilder()
                    .addString("guid", Optional.ofNullable(guid).orElse(""))
                    .addLong("uid", user.getId())
                    .addJobParameter("user", user, User.class, false)
                    .addJobParameter("buckr", buckr, Buchungskreis.class, false)
                    .addJobParameter("suchkriterium", suchkriterium, Suchkriterium.class, false)
                    .addJobParameter("rubriken", rubriken == null ? new String[0] : rubriken, String[].class, false)
                    .addJobParameter("order", Arrays.asList(order), List.class, false)
                    .addString("resulttype", "application/pdf")
                    .addLong("zeitstempel", System.currentTimeMillis(), true)
                    .toJobParameters();
            // Launch exceptions are logged and the method then returns null, so callers must
            // expect null instead of an exception.
            return new BatchJob(kaiJobLauncher.run(appCtx.getBean("inventarPrintJob", Job.class), jobParameters));
        } catch (
                JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException |
                JobParametersInvalidException e) {
            B2Protocol.getInstance().error(e);
        }
        return null;
    }

    @Override
    public BatchJob createInventarExportJob(User user, String guid, Suchkriterium suchkriterium, String[] rubriken, String[] order) throws ServiceException {
        // Same steps as the print job, but the job produces a spreadsheet content type instead of
        // PDF.
        suchkriterium.setUserid(user.getUserid());
        try {
            Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, suchkriterium.getMandant(), suchkriterium.getBuckr());
            JobParameters jobParameters = new JobParametersBuilder()
                    .addString("guid", Optional.ofNullable(guid).orElse(""))
                    .addLong("uid", user.getId())
                    .addJobParameter("user", user, User.class, false)
                    .addJobParameter("buckr", buckr, Buchungskreis.class, false)
                    .addJobParameter("suchkriterium", suchkriterium, Suchkriterium.class, false)
                    .addJobParameter("rubriken", rubriken == null ? new String[0] : rubriken, String[].class, false)
                    .addJobParameter("order", Arrays.asList(order), List.class, false)
                    .addString("resulttype", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    .addLong("zeitstempel", System.currentTimeMillis(), true)
                    .toJobParameters();
            return new BatchJob(kaiJobLauncher.run(appCtx.getBean("inventarExportJob", Job.class), jobParameters));
        } catch (
                JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException |
                JobParametersInvalidException e) {
            B2Protocol.getInstance().error(e);
        }
        return null;
    }

    @Override
    public BatchJob createInventarReorgJob(User user, String guid, Suchkriterium suchkriterium, String[] order) throws ServiceException {
        // Same parameters as the export job except that it has no "rubriken"; order must be
        // non-null here as well.
        suchkriterium.setUserid(user.getUserid());
        try {
            Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, suchkriterium.getMandant(), suchkriterium.getBuckr());
            JobParameters jobParameters = new JobParametersBuilder()
                    .addString("guid", Optional.ofNullable(guid).orElse(""))
                    .addLong("uid", user.getId())
                    .addJobParameter("user", user, User.class, false)
                    .addJobParameter("buckr", buckr, Buchungskreis.class, false)
                    .addJobParameter("suchkriterium", suchkriterium, Suchkriterium.class, false)
                    .addJobParameter("order", Arrays.asList(order), List.class, false)
                    .addString("resulttype", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    .addLong("zeitstempel", System.currentTimeMillis(), true)
                    .toJobParameters();
            return new BatchJob(kaiJobLauncher.run(appCtx.getBean("inventarReorgJob", Job.class), jobParameters));
        } catch (
                JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException |
                JobParametersInvalidException e) {
            B2Protocol.getInstance().error(e);
        }
        return null;
    }

    @Override
    public BatchJob createMusterExportJob(User user, String guid, Suchkriterium suchkriterium, String[] rubriken, String[] order) throws ServiceException {
        suchkriterium.setUserid(user.getUserid());
        // runJob adds the identifying "zeitstempel" and launches the job, so the builder here
        // stops before calling toJobParameters.
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, suchkriterium.getMandant(), suchkriterium.getBuckr());
        return runJob("musterExportJob", new JobParametersBuilder()
                .addString("guid", Optional.ofNullable(guid).orElse(""))
                .addLong("uid", user.getId())
                .addJobParameter("user", user, User.class, false)
                .addJobParameter("buckr", buckr, Buchungskreis.class, false)
                .addJobParameter("suchkriterium", suchkriterium, Suchkriterium.class, false)
                .addJobParameter("rubriken", rubriken == null ? new String[0] : rubriken, String[].class, false)
                .addJobParameter("order", Arrays.asList(order), List.class, false)
                .addString("resulttype", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
    }

    @Override
    public BatchJob createMusterReorgJob(User user, String guid, Suchkriterium suchkriterium, String[] order) throws ServiceException {
        suchkriterium.setUserid(user.getUserid());
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, suchkriterium.getMandant(), suchkriterium.getBuckr());
        // Same as the Muster export job, except that it has no "rubriken" parameter.
        return runJob("musterReorgJob", new JobParametersBuilder()
                .addString("guid", Optional.ofNullable(guid).orElse(""))
                .addLong("uid", user.getId())
                .addJobParameter("user", user, User.class, false)
                .addJobParameter("buckr", buckr, Buchungskreis.class, false)
                .addJobParameter("suchkriterium", suchkriterium, Suchkriterium.class, false)
                .addJobParameter("order", Arrays.asList(order), List.class, false)
                .addString("resulttype", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
    }

    @Override
    public BatchJob createSpiegelDBExportJob(User user, String guid, Buchungskreis buckr, String suchkriterium, String[] order) throws ServiceException {
        // Here the Suchkriterium is a plain non-identifying string, and the caller supplies the
        // Buchungskreis directly; the job's result type is CSV.
        return runJob("spiegelDBExportJob", new JobParametersBuilder()
                .addString("guid", Optional.ofNullable(guid).orElse(""))
                .addLong("uid", user.getId())
                .addJobParameter("user", user, User.class, false)
                .addJobParameter("buckr", buckr, Buchungskreis.class, false)
                .addString("suchkriterium", suchkriterium, false)
                .addJobParameter("order", Arrays.asList(order), List.class, false)
                .addString("resulttype", "text/csv"));
    }

    /**
     * Startet den Job mit den Parametern und dem Zeitstempel, der jeden Start unterscheidet.
     */
    private BatchJob runJob(String jobName, JobParametersBuilder builder) {
        // An unknown job name makes getBean throw. That exception is not among those caught below,
        // so it reaches the caller instead of yielding null.
        try {
            return new BatchJob(kaiJobLauncher.run(appCtx.getBean(jobName, Job.class),
                    builder.addLong("zeitstempel", System.currentTimeMillis(), true).toJobParameters()));
        } catch (
                JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException |
                JobParametersInvalidException e) {
            B2Protocol.getInstance().error(e);
        }
        return null;
    }

    @Override
    public BatchJob createWartungspaketExportJob(User user, String guid, Wartungspaket wartungspaket) throws ServiceException {
        try {
            // The export runs under the Buchungskreis "0000" of the package's Mandant, and its
            // result type is left empty.
            Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, wartungspaket.getMandant(), "0000");
            JobParameters jobParameters = new JobParametersBuilder()
                    .addString("guid", Optional.ofNullable(guid).orElse(""))
                    .addLong("uid", user.getId())
                    .addJobParameter("user", user, User.class, false)
                    .addJobParameter("buckr", buckr, Buchungskreis.class, false)
                    .addJobParameter("wartungspaket", wartungspaket, Wartungspaket.class, false)
                    .addString("resulttype", "")
                    .addLong("zeitstempel", System.currentTimeMillis(), true)
                    .toJobParameters();
            return new BatchJob(kaiJobLauncher.run(appCtx.getBean("wartungspaketExportJob", Job.class), jobParameters));
        } catch (
                JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException |
                JobParametersInvalidException e) {
            B2Protocol.getInstance().error(e);
        }
        return null;
    }

    @Override
    public BatchJob createWartungspaketImportJob(User user, String guid, Wartungspaket wartungspaket) throws ServiceException {
        try {
            // Unlike the export, the import resolves Buchungskreis "0000" of the package's target
            // Mandant.
            Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, wartungspaket.getTargetMandant(), "0000");
            JobParameters jobParameters = new JobParametersBuilder()
                    .addString("guid", Optional.ofNullable(guid).orElse(""))
                    .addLong("uid", user.getId())
                    .addJobParameter("user", user, User.class, false)
                    .addJobParameter("buckr", buckr, Buchungskreis.class, false)
                    .addJobParameter("wartungspaket", wartungspaket, Wartungspaket.class, false)
                    .addString("resulttype", "")
                    .addLong("zeitstempel", System.currentTimeMillis(), true)
                    .toJobParameters();
            return new BatchJob(kaiJobLauncher.run(appCtx.getBean("wartungspaketImportJob", Job.class), jobParameters));
        } catch (
                JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException |
                JobParametersInvalidException e) {
            B2Protocol.getInstance().error(e);
        }
        return null;
    }

    @Override
    public BatchJob createExportJob(User user, String jobName, String guid, Buchungskreis buckr, Long[] svid) throws ServiceException {
        try {
            // The caller chooses the job bean by name, and the selected svid ids go to the job as
            // a non-identifying Long array.
            JobParameters jobParameters = new JobParametersBuilder()
                    .addString("guid", Optional.ofNullable(guid).orElse(""))
                    .addLong("uid", user.getId())
                    .addJobParameter("user", user, User.class, false)
                    .addJobParameter("buckr", buckr, Buchungskreis.class, false)
                    .addJobParameter("svid", svid, Long[].class, false)
                    .addString("resulttype", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    .addLong("zeitstempel", System.currentTimeMillis(), true)
                    .toJobParameters();
            return new BatchJob(kaiJobLauncher.run(appCtx.getBean(jobName, Job.class), jobParameters));
        } catch (
                JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException |
                JobParametersInvalidException e) {
            B2Protocol.getInstance().error(e);
        }
        return null;
    }

    @Override
    public BatchJob createImportJob(User user, String jobName, String guid, Buchungskreis buckr, ImportItemType itemType, ImportMode mode, String importTempFileName) throws ServiceException {
        // Delegates with svid null, so the overload leaves out the "svid" parameter entirely.
        return createImportJob(user, jobName, guid, buckr, itemType, mode, importTempFileName, null);
    }

    @Override
    public BatchJob createImportJob(User user, String jobName, String guid, Buchungskreis buckr, ImportItemType itemType, ImportMode mode, String importTempFileName, Long[] svid) throws ServiceException {
        try {
            JobParametersBuilder builder = new JobParametersBuilder();
            // "svid" is added only when given, so a job launched here must cope with its absence.
            if (svid != null)
                builder.addJobParameter("svid", svid, Long[].class, false);
            // The temporary file name is passed as a non-identifying string.
            JobParameters jobParameters = builder
                    .addString("guid", Optional.ofNullable(guid).orElse(""))
                    .addLong("uid", user.getId())
                    .addJobParameter("user", user, User.class, false)
                    .addJobParameter("buckr", buckr, Buchungskreis.class, false)
                    .addJobParameter("itemType", itemType, ImportItemType.class, false)
                    .addJobParameter("mode", mode, ImportMode.class, false)
                    .addString("importTempFileName", importTempFileName, false)
                    .addString("resulttype", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    .addLong("zeitstempel", System.currentTimeMillis(), true)
                    .toJobParameters();
            return new BatchJob(kaiJobLauncher.run(appCtx.getBean(jobName, Job.class), jobParameters));
        } catch (
                JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException |
                JobParametersInvalidException e) {
            B2Protocol.getInstance().error(e);
        }
        return null;
    }

    @Override
    public BatchJob createPrintJob(User user, String jobName, String guid, Buchungskreis buckr, Long[] svid, Boolean extended, Boolean mitInfo) throws ServiceException {
        try {
            // The flags become 0 or 1, and only Boolean.TRUE gives 1: extended=null or false
            // yields "extended"=0.
            JobParameters jobParameters = new JobParametersBuilder()
                    .addString("guid", Optional.ofNullable(guid).orElse(""))
                    .addLong("uid", user.getId())
                    .addJobParameter("user", user, User.class, false)
                    .addJobParameter("buckr", buckr, Buchungskreis.class, false)
                    .addJobParameter("svid", svid, Long[].class, false)
                    .addLong("extended", Boolean.TRUE.equals(extended) ? 1L : 0)
                    .addLong("mitInfo", Boolean.TRUE.equals(mitInfo) ? 1L : 0)
                    .addString("resulttype", "application/pdf")
                    .addLong("zeitstempel", System.currentTimeMillis(), true)
                    .toJobParameters();
            return new BatchJob(kaiJobLauncher.run(appCtx.getBean(jobName, Job.class), jobParameters));
        } catch (
                JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException |
                JobParametersInvalidException e) {
            B2Protocol.getInstance().error(e);
        }
        return null;
    }

    @Override
    public BatchJob createPrintJob2(User user, String jobName, String guid, Buchungskreis buckr, String parameter) throws ServiceException {
        try {
            // A single free-form "parameter" string carries the print options. Its result type is
            // PDF, and "zeitstempel" makes each launch a new instance.
            JobParametersBuilder builder = new JobParametersBuilder()
                    .addString("guid", Optional.ofNullable(guid).orElse(""))
                    .addLong("uid", user.getId())
                    .addJobParameter("user", user, User.class, false)
                    .addJobParameter("buckr", buckr, Buchungskreis.class, false)
                    .addString("parameter", parameter, false)
                    .addString("resulttype", "application/pdf")
                    .addLong("zeitstempel", System.currentTimeMillis(), true);
            JobParameters jobParameters = builder.toJobParameters();
            // As in the other create methods, launch exceptions are logged and the method returns
            // null.
            return new BatchJob(kaiJobLauncher.run(appCtx.getBean(jobName, Job.class), jobParameters));
        } catch (
                JobExecutionAlreadyRunningException | JobRestartException | JobInstanceAlreadyCompleteException |
                JobParametersInvalidException e) {
            B2Protocol.getInstance().error(e);
        }
        return null;
    }
}
