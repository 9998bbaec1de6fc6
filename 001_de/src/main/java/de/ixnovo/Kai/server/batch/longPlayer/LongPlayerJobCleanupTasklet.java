/*
 * Finishes a long-running job by storing its job record through the batch service and then
 * removing the temporary result file. The user comes from the job parameters and the file name
 * from the job execution context. A result file is attached only when it holds at least one byte.
 * An empty file is dropped, and no result type is set. Errors while saving do not propagate; they
 * set a FAILED exit status on the step. The temporary file is deleted in the finally block
 * whatever the save outcome, and delete errors are only printed.
 */
package de.ixnovo.Kai.server.batch.longPlayer;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Tasklet, der den Job samt ggf. entstandener Ergebnisdatei über den BatchService speichert
 * und die temporäre Datei aus dem File-System löscht.
 *
 */
public class LongPlayerJobCleanupTasklet implements Tasklet {
    private final ServiceProvider serviceProvider;

    public LongPlayerJobCleanupTasklet(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        // The user parameter must be present: this lookup sits outside the try block, so a missing
        // parameter ends the step with an exception before any save or file deletion.
        User user = (User) jobParameters.getParameter("user").getValue();
        JobExecution jobExecution = contribution.getStepExecution().getJobExecution();

        // The BatchJob built from the running execution is the record the batch service stores
        // below; only the result type is set on it here.
        BatchJob batchJob = new BatchJob(jobExecution);

        // Dateiname aus dem ExecutionContext, Ergebnistyp aus dem ExecutionContext oder den JobParametern
        String tempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("tempFileName", null);
        // The context entry takes precedence over the job parameter. For example, a context value
        // "xlsx" overrides a parameter "pdf", and with neither present the type is null.
        String resultType = contribution.getStepExecution().getJobExecution().getExecutionContext().getString("resulttype", jobParameters.getString("resulttype", null));

        try {
            Path result = null;

            if (tempFileName != null) {
                result = Paths.get(tempFileName);

                // Files.size throws if no file exists under the recorded name; that exception
                // reaches the catch below and fails the step.
                if (Files.size(result) > 0) {
                    batchJob.setResulttype(resultType);
                }
                else {
                    // Ergebnisdatei ist leer
                    result = null;
                }
            }

            // Job speichern, ggf. zusammen mit der Ergebnisdatei
            batchJob = serviceProvider.getBatchService().saveBatchJob(user, batchJob, result, null, null);

            // The job returned by saveBatchJob carries the stored exit code. A FAILED code is
            // copied onto the step so that the step's exit status agrees with the stored job.
            if ("FAILED".equals(batchJob.getExitcode())) {
                contribution.setExitStatus(new ExitStatus(batchJob.getExitcode(), batchJob.getExitmessage()));
            }
        }
        catch (Throwable t) {
            // The throwable returned by B2Protocol's error method supplies the exit message. The
            // exception is swallowed, so the finally cleanup and the FINISHED return still take
            // place.
            Throwable t1 = B2Protocol.getInstance().error(t);
            contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), t1.getMessage()));
        }
        finally {
            // Aufräumen
            if (tempFileName != null) {
                try {
                    // Delete failures are only printed, so they cannot replace the exit status
                    // chosen above.
                    Files.deleteIfExists(Path.of(tempFileName));
                }
                catch (Throwable t) {
                    B2Protocol.getInstance().printError(t);
                }
            }
        }

        // On every path that gets here the tasklet runs once; failure is signalled only through
        // the exit status.
        return RepeatStatus.FINISHED;
    }
}
