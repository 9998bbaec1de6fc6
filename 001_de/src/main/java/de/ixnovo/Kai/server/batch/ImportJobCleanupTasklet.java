/*
 * Final step of an import job: saves the job with the protocol lines and, when rows were skipped,
 * with the error workbook as its result. It then deletes the error and import temp files and
 * clears a named cache if the prepare step stored one. The import file name comes from the job
 * parameters; the error file name, the protocol and the cache name come from the job execution
 * context. Save failures become a FAILED exit status of this step rather than an exception.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;

public class ImportJobCleanupTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;

    public ImportJobCleanupTasklet(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        User user = (User) jobParameters.getParameter("user").getValue();
        JobExecution jobExecution = contribution.getStepExecution().getJobExecution();
        ExecutionContext jobExecutionContext = jobExecution.getExecutionContext();
        BatchJob batchJob = new BatchJob(jobExecution);
        // Temp files of the imported data and of the error result
        String importTempFileName = jobParameters.getString("importTempFileName", null);
        String errorTempFileName = jobExecutionContext.getString("errorTempFileName",  null);
        List<String> protocol = contribution.getStepExecution().getJobExecution().getExecutionContext()
            .get("protocol", ArrayList.class);
        try {
            Path result = null;
            if (errorTempFileName != null) {
                result = Paths.get(errorTempFileName);
                // The error file becomes the result only when it has content and at least one row
                // was skipped in some step; the skip counts of all step executions are summed, so
                // 0 read skips and 2 write skips give 2.
                if (Files.size(result) > 0) {
                    long skipCount = 0;
                    for (StepExecution stepExecution : jobExecution.getStepExecutions())
                        skipCount += stepExecution.getSkipCount();
                    if (skipCount > 0)
                        batchJob.setResulttype(jobParameters.getString("resulttype",
                            jobExecutionContext.getString("resulttype", null)));
                    else
                        result = null;
                } else {
                    result = null;
                }
            }
            batchJob = serviceProvider.getBatchService().saveBatchJob(user, batchJob, result, protocol, null);
            // Only a saved job with the FAILED exit code changes this step's exit status.
            if (ExitStatus.FAILED.getExitCode().equals(batchJob.getExitcode())) {
                contribution.setExitStatus(new ExitStatus(batchJob.getExitcode(), batchJob.getExitmessage()));
            }
        } catch (Throwable t) {
            // Not rethrown: the step still finishes, with FAILED as its exit status and the
            // message of the throwable returned by B2Protocol.
            Throwable t1 = B2Protocol.getInstance().error(t);
            contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), t1.getMessage()));
        } finally {
            // Each file is deleted in its own try, so a failure on the first still lets the second
            // be deleted; errors are only logged.
            if (errorTempFileName != null) {
                try {
                    Files.deleteIfExists(Path.of(errorTempFileName));
                } catch (Throwable t) {
                    B2Protocol.getInstance().printError(t);
                }
            }
            if (importTempFileName != null) {
                try {
                    Files.deleteIfExists(Path.of(importTempFileName));
                } catch (Throwable t) {
                    B2Protocol.getInstance().printError(t);
                }
            }
        }
        // Runs after the save whether it worked or not; the mandant comes from the saved job when
        // saving succeeded, otherwise from the job built at the start.
        String cacheName = jobExecutionContext.getString("cacheName",  null);
        if (cacheName != null) {
            serviceProvider.getServerInfoService().clearCache(batchJob.getMandant(), cacheName);
        }

        return RepeatStatus.FINISHED;
    }
}
