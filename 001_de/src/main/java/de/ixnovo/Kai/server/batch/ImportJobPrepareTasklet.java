/*
 * First step of an import job: stores the record count, the optional cache name, the name of a new
 * empty temp file for rejected rows and an empty protocol list in the job execution context, then
 * announces the job with a progress event. The import cleanup step reads these entries back, saves
 * the error file when rows were skipped, clears the named cache and deletes the file.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.server.KaiSSEPublisher;

import java.nio.file.Files;
import java.util.ArrayList;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.util.function.ThrowingFunction;

/**
 * Prepares the import job and publishes its progress. Puts the total record
 * count "totalrecordcount" and the optional "cacheName" into job execution
 * context. Creates the "errorTempFileName" and puts it into job execution
 * context. Puts the "protocol" into job execution context.
 */
public class ImportJobPrepareTasklet implements Tasklet {
    private final KaiSSEPublisher kaiSSEPublisher;
    /**
     * Computes "totalrecordcount" from the job parameters; when it is null, no count is stored.
     */
    private final ThrowingFunction<JobParameters,Integer> totalRecordCount;
    private final String cacheName;

    public ImportJobPrepareTasklet(
        KaiSSEPublisher kaiSSEPublisher,
        ThrowingFunction<JobParameters,Integer> totalRecordCount
    ) {
        // Without a cache name, "cacheName" is never put into the context, so the cleanup step
        // clears no cache.
        this(kaiSSEPublisher, null, totalRecordCount);
    }

    public ImportJobPrepareTasklet(
        KaiSSEPublisher kaiSSEPublisher,
        String cacheName,
        ThrowingFunction<JobParameters,Integer> totalRecordCount
    ) {
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.totalRecordCount = totalRecordCount;
        this.cacheName = cacheName;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        if (totalRecordCount != null)
            contribution.getStepExecution().getJobExecution().getExecutionContext().put("totalrecordcount",
                totalRecordCount.apply(contribution.getStepExecution().getJobParameters()));
        if (cacheName != null)
            contribution.getStepExecution().getJobExecution().getExecutionContext().put("cacheName",
                cacheName);
        // Temp file to save result
        contribution.getStepExecution().getJobExecution().getExecutionContext().put("errorTempFileName",
            Files.createTempFile("KAI", null).toString());
        // A new empty list for each execution, shared by everything that reads "protocol" from the
        // job context during this job.
        contribution.getStepExecution().getJobExecution().getExecutionContext().put("protocol", new ArrayList<String>());
        String guid = contribution.getStepExecution().getJobParameters().getString("guid");
        // Sent only for jobs started with a "guid" parameter.
        if (guid != null) {
            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "CHANGE",
                new BatchJob(contribution.getStepExecution().getJobExecution()));
        }

        return RepeatStatus.FINISHED;
    }
}
