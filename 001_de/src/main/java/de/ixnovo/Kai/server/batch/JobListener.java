/*
 * Annotation-based Spring Batch job listener that reports the life cycle of a job to the client
 * and to the batch job log. Before the job starts, it publishes a START progress event for the
 * "guid" job parameter. After the job ends, it loads or creates the batch job record for the
 * "user" parameter and sets the exit code, message and failure cause. These come from the step
 * executions on success, or from the job's failure exceptions otherwise. It then saves the record
 * and publishes STOP with the saved copy. Item processing errors are only logged.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.List;
import java.util.Optional;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.AfterJob;
import org.springframework.batch.core.annotation.BeforeJob;
import org.springframework.batch.core.annotation.OnProcessError;
import org.springframework.retry.ExhaustedRetryException;

/**
 * JobConfiguration creates this listener as a static bean with the same two collaborators.
 */
public class JobListener {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public JobListener(
            ServiceProvider serviceProvider,
            KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @BeforeJob
    public void beforeJob(JobExecution jobExecution) throws Throwable {
        // Feedback for client
        String guid = jobExecution.getJobParameters().getString("guid");
        // Without a "guid" job parameter, no start event is sent.
        if (guid != null) {
            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "START", new BatchJob(jobExecution));
        }
    }

    @AfterJob
    public void afterJob(JobExecution jobExecution) throws Throwable {
        try {
            // The "user" parameter must be present and hold a User; if it is missing, the
            // resulting exception is handled by the catch below.
            User user = (User) jobExecution.getJobParameters().getParameter("user").getValue();
            // Setze all data for job oder vorhandenen Eintrag zurückholen
            BatchJob batchJob = new BatchJob(jobExecution);
            BatchJob origBatchJob = serviceProvider.getBatchService().getBatchJob(user, batchJob);
            // An existing record takes priority and is refreshed from the execution; otherwise the
            // new record is used.
            if (origBatchJob != null) {
                batchJob = origBatchJob;
                batchJob.update(jobExecution);
            }
            Throwable result = null;
            if (jobExecution.getExitStatus().compareTo(ExitStatus.COMPLETED) == 0) {
                long recordCount = 0;
                long skipCount = 0;
                for (StepExecution stepExecution : jobExecution.getStepExecutions()) {
                    // Linearität voraussgesetzt
                    recordCount += stepExecution.getWriteCount();
                    skipCount += stepExecution.getSkipCount();
                    if (skipCount > 0) {
                        batchJob.setExitmessage(skipCount + " Fehler aufgetreten.");
                    } else if (recordCount > 0) {
                        batchJob.setExitmessage(recordCount + " Datensätze verarbeitet.");
                    } else if (stepExecution.getJobExecution().getExecutionContext().getInt("totalrecordcount", -1) == 0) {
                        batchJob.setExitmessage("Keine Daten vorhanden.");
                    } else {
                        String description = stepExecution.getExitStatus().getExitDescription();
                        if (description != null && !description.isEmpty()) {
                            batchJob.setExitmessage(description);
                        }
                    }
                    // Erster nicht erfolgreicher Step bestimmt Exitcode und Fehler
                    if (stepExecution.getExitStatus().compareTo(ExitStatus.COMPLETED) != 0) {
                        batchJob.setExitcode(stepExecution.getExitStatus().getExitCode());
                        List<Throwable> exList = stepExecution.getFailureExceptions();
                        if (!exList.isEmpty()) {
                            // Exceptions of type ExhaustedRetryException are ignored; if only
                            // those occurred, the step's own exit code stays and no cause is
                            // saved.
                            Optional<Throwable> o = exList.stream().filter(v -> !(v instanceof ExhaustedRetryException)).findFirst();
                            if (o.isPresent()) {
                                result = B2Utils.getCause(o.get());
                                batchJob.setExitcode(ExitStatus.FAILED.getExitCode());
                            }
                        }
                        // Steps after the first unsuccessful one are not examined.
                        break;
                    }
                }
            } else {
                // A job that did not complete is always saved as FAILED, and its message is
                // replaced by the cause's message when exceptions exist.
                batchJob.setExitcode(ExitStatus.FAILED.getExitCode());
                batchJob.setExitmessage(jobExecution.getExitStatus().getExitDescription());
                List<Throwable> exList = jobExecution.getAllFailureExceptions();
                if (!exList.isEmpty()) {
                    // Es darf nur eine geben, sehen wir erstmal
                    result = B2Utils.getCause(exList.get(0));
                    batchJob.setExitmessage(result.getMessage());
                }
            }
            // Meldung im Batchjoblog
            batchJob = serviceProvider.getBatchService().saveBatchJob(user, batchJob, null, null, result);
            // Feedback for client
            String guid = jobExecution.getJobParameters().getString("guid");
            // The STOP event carries the record as returned by saveBatchJob.
            if (guid != null) {
                kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "STOP", batchJob);
            }
        } catch (Throwable t) {
            // Any failure here, including in saving or publishing, is passed to B2Protocol and the
            // throwable it returns is thrown.
            throw B2Protocol.getInstance().error(t);
        }

    }

    @OnProcessError
    public void onProcessError(Object input, Exception e) {
        // The error is only logged, not rethrown, so what happens to the item depends on the
        // step's fault-tolerance settings.
        B2Protocol.getInstance().severe("PROCESS ERROR: " + input + " -> " + e.getMessage());
    }
}
