/*
 * First export step: stores the optional total record count and the name of a new, empty temp file
 * in the job execution context for later steps, and sends the client named by the guid parameter a
 * progress event.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.server.KaiSSEPublisher;

import java.nio.file.Files;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.StoppableTasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.util.function.ThrowingFunction;

public class ExportJobPrepareTasklet implements StoppableTasklet {

  private final KaiSSEPublisher kaiSSEPublisher;
  /**
   * Computes the number of records to export from the job parameters; null skips the count.
   */
  private final ThrowingFunction<JobParameters, Integer> totalRecordCount;

  public ExportJobPrepareTasklet(KaiSSEPublisher kaiSSEPublisher, ThrowingFunction<JobParameters, Integer> totalRecordCount) {
    this.kaiSSEPublisher = kaiSSEPublisher;
    this.totalRecordCount = totalRecordCount;
  }

  @Override
  public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
    if(totalRecordCount != null)
      contribution.getStepExecution().getJobExecution()
              .getExecutionContext().put("totalrecordcount", totalRecordCount.apply(contribution.getStepExecution().getJobParameters()));
    contribution.getStepExecution().getJobExecution()
            .getExecutionContext().put("exportTempFileName", Files.createTempFile("KAI", null).toString());
    String guid = contribution.getStepExecution().getJobParameters().getString("guid");
    if(guid != null)
      kaiSSEPublisher.publishEvent( guid, null, null, "PROGRESS", "CHANGE", new BatchJob(contribution.getStepExecution().getJobExecution()));
    return RepeatStatus.FINISHED;
  }

  @Override
  public void stop() {
    // Only logs; the tasklet's work is not interrupted.
    B2Protocol.getInstance().severe("STOP THE STOPPABLE TASKLET");
  }
}
