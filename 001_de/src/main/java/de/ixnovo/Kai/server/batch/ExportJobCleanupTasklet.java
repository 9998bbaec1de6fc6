/*
 * Final step of an export job: hands the temp file written during the job to the batch service for
 * saving, if the file has content, together with the protocol lines, and deletes the temp file
 * afterwards. The temp file name, the protocol list and the result type come from the job
 * execution context filled by earlier steps. Failures become a FAILED exit status of this step
 * instead of being thrown.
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
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class ExportJobCleanupTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;

    public ExportJobCleanupTasklet(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
        User user = (User) jobParameters.getParameter("user").getValue();
        JobExecution jobExecution = contribution.getStepExecution().getJobExecution();
        BatchJob batchJob = new BatchJob(jobExecution);
        // Temp file to save result
        String exportTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext()
            .getString("exportTempFileName", null);
        List<String> protocol = contribution.getStepExecution().getJobExecution().getExecutionContext()
            .get("protocol", ArrayList.class);
        // The result type in the job execution context, which the Excel writer puts there, wins
        // over the one in the job parameters.
        String resultType = contribution.getStepExecution().getJobExecution().getExecutionContext()
            .getString("resulttype", jobParameters.getString("resulttype", null));
        try {
            Path result = null;
            if (exportTempFileName != null) {
                result = Paths.get(exportTempFileName);
                // An empty file means nothing was written, so no result is saved and the result
                // type stays unset. Files.size fails on a missing file, which ends in the catch
                // below.
                if (Files.size(result) > 0) {
                    batchJob.setResulttype(resultType);
                } else {
                    result = null;
                }
            }
            batchJob = serviceProvider.getBatchService().saveBatchJob(user, batchJob, result, protocol, null);
            // Only a saved job with exit code "FAILED" changes this step's exit status, which then
            // carries the job's exit message.
            if ("FAILED".equals(batchJob.getExitcode())) {
                contribution.setExitStatus(new ExitStatus(batchJob.getExitcode(), batchJob.getExitmessage()));
            }
        } catch (Throwable t) {
            // The error is not rethrown: the step still returns FINISHED, with FAILED as its exit
            // status.
            Throwable t1 = B2Protocol.getInstance().error(t);
            contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), t1.getMessage()));
        } finally {
            // Deletion errors are only logged, so they do not change the step's result.
            try {
                Files.deleteIfExists(Path.of(exportTempFileName));
            } catch (Throwable t) {
                B2Protocol.getInstance().printError(t);
            }
        }

        return RepeatStatus.FINISHED;
    }
}
