/*
 * Chunk listener that connects each chunk of a step to the batch service and the SSE publisher.
 * Before a chunk it asks the batch service whether the job execution was cancelled and throws
 * JobCancelledException if so. After a chunk it adds up the write and skip counts of all step
 * executions of the job and publishes them, together with the stored total, under the job's guid.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;

/**
 * Checks before each chunk whether the job was cancelled and publishes the progress of the job
 * after each chunk.
 */
public class ChunkListener implements org.springframework.batch.core.ChunkListener {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;

    public ChunkListener(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public void beforeChunk(ChunkContext context) {
        // Cancellation is checked per job execution id, so every step of one job reacts to the
        // same flag.
        Long jeid = context.getStepContext().getStepExecution().getJobExecutionId();
        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
            // ImportSkipPolicy does not skip this exception, so a step that uses it fails instead
            // of going on.
            throw new JobCancelledException("Vorgang abgebrochen.");
        }
    }

    @Override
    public void afterChunk(ChunkContext context) {
        StepExecution stepExecution = context.getStepContext().getStepExecution();
        String guid = stepExecution.getJobParameters().getString("guid");
        // Progress is published only when the job was started with a guid parameter.
        if (guid != null) {
            // Progress counts over all steps of the job, the total comes from the prepare step
            JobExecution jobExecution = stepExecution.getJobExecution();
            long count = 0;
            for (StepExecution se : jobExecution.getStepExecutions()) {
                // Skipped records count as processed. Example: a prepare step with 0 writes and an
                // import step with 90 writes and 10 skips gives a count of 100.
                count += se.getWriteCount() + se.getSkipCount();
            }
            // 0 when no step stored totalrecordcount in the job execution context.
            int total = jobExecution.getExecutionContext().getInt("totalrecordcount", 0);
            // Same array layout as the print tasklet's progress: job execution id, count, 0,
            // total, and no message.
            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT",
                new Object[]{jobExecution.getId(), count, 0, total, null});
        }
    }
}
