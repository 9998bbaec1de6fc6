/*
 * Final export step: records the job's outcome through the batch service, attaching the exported
 * temp file as result when no step failed, then deletes that file.
 */
package de.ixnovo.Kai.server.batch;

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

public class ExportJobCleanupTasklet implements Tasklet {

  private final ServiceProvider serviceProvider;

  public ExportJobCleanupTasklet(ServiceProvider serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
    JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
    // The user job parameter is a precondition; without it this fails before the try block.
    User user = (User) jobParameters.getParameter("user").getValue();
    JobExecution jobExecution = contribution.getStepExecution().getJobExecution();
    BatchJob batchJob = new BatchJob(jobExecution);
    // Stored in the job's execution context by ExportJobPrepareTasklet.
    String exportTempFileName = contribution.getStepExecution().getJobExecution().getExecutionContext()
            .getString("exportTempFileName", null);
    try {
      // Saves only when no step's exit status compares equal to FAILED.
      if (jobExecution.getStepExecutions().stream()
              .allMatch(se -> se.getExitStatus().compareTo(ExitStatus.FAILED) != 0)) {
        Object result = null;
        if (exportTempFileName != null) {
          result = Paths.get(exportTempFileName);
          batchJob.setResulttype(jobParameters.getString("resulttype", null));
        }
        serviceProvider.getBatchService().saveBatchJob(user, batchJob, result);
        // If the saved job ends with exit code FAILED, its code and message are copied onto this
        // step.
        if ("FAILED".equals(batchJob.getExitcode()))
          contribution.setExitStatus(new ExitStatus(batchJob.getExitcode(), batchJob.getExitmessage()));
      }
    } catch (Throwable t) {
      // Any error, including one from saving, marks the step FAILED with the logged error's
      // message while still finishing.
      t = B2Protocol.getInstance().error(t);
      contribution.setExitStatus(new ExitStatus(ExitStatus.FAILED.getExitCode(), t.getMessage()));
    } finally {
      try {
        // Runs on every path, after saveBatchJob has used the file; with no stored name Path.of
        // throws, which is only logged.
        Files.deleteIfExists(Path.of(exportTempFileName));
      } catch (Throwable t) {
        B2Protocol.getInstance().error(t);
      }
    }
    return RepeatStatus.FINISHED;
  }
}
