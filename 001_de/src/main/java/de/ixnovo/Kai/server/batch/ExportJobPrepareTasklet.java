/*
 * First step of an export job: stores the record count, the name of a new empty temp file and an
 * empty protocol list in the job execution context, then announces the job with a progress event.
 * The cleanup step reads these entries back, saves the temp file only when something was written
 * to it, and deletes it. The step finishes in a single call.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.server.KaiSSEPublisher;

import java.nio.file.Files;
import java.util.ArrayList;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.StoppableTasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.util.function.ThrowingFunction;

/**
 * Prepares the export job and publishes its progress.
 * Puts the total record count "totalrecordcount" into job execution context.
 * Creates the "exportTempFileName" and puts it into job execution context.
 * Puts the "protocol" into job execution context.
 */
public class ExportJobPrepareTasklet implements StoppableTasklet {
    private final KaiSSEPublisher kaiSSEPublisher;
    private final ThrowingFunction<JobParameters, Integer> totalRecordCount;

    public ExportJobPrepareTasklet(
            KaiSSEPublisher kaiSSEPublisher,
            ThrowingFunction<JobParameters, Integer> totalRecordCount
    ) {
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.totalRecordCount = totalRecordCount;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        // The count is computed from the job parameters only when a counting function was given;
        // otherwise "totalrecordcount" stays unset.
        if (totalRecordCount != null)
            contribution.getStepExecution().getJobExecution().getExecutionContext().put("totalrecordcount",
                totalRecordCount.apply(contribution.getStepExecution().getJobParameters()));
        // Temp file to save result
        contribution.getStepExecution().getJobExecution().getExecutionContext().put("exportTempFileName",
            Files.createTempFile("KAI", null).toString());
        // A new empty list for each execution; the cleanup step reads this same list from the
        // context and passes it to the batch service.
        contribution.getStepExecution().getJobExecution().getExecutionContext().put("protocol",
            new ArrayList<String>());
        String guid = contribution.getStepExecution().getJobParameters().getString("guid");
        // The event is sent only when the job was started with a "guid" parameter, and it carries
        // the job's current state as a BatchJob.
        if (guid != null) {
            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "CHANGE",
                new BatchJob(contribution.getStepExecution().getJobExecution()));
        }

        return RepeatStatus.FINISHED;
    }

    /**
     * There is nothing to interrupt, since execute finishes in one call.
     */
    @Override
    public void stop() {

    }
}
