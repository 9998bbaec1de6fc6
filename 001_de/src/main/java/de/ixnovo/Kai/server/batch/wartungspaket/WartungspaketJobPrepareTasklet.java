/*
 * Runs first in both the export and import jobs. It creates a fresh temp directory with the prefix
 * "KAI" and stores its path as a string under "tmpDir" in the job execution context, where the
 * later steps of the same execution read it.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Kai.pojo.BatchJob;
import de.ixnovo.Kai.server.KaiSSEPublisher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Creates the temp directory "tmpDir" of a maintenance package job in the job execution context
 * and publishes the job's progress.
 */
public class WartungspaketJobPrepareTasklet implements Tasklet {
    private final KaiSSEPublisher kaiSSEPublisher;

    public WartungspaketJobPrepareTasklet(KaiSSEPublisher kaiSSEPublisher) {
        this.kaiSSEPublisher = kaiSSEPublisher;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        final Path tmpDir = Files.createTempDirectory("KAI");
        // Stored in the job context rather than the step context, so the process and cleanup steps
        // can see it.
        contribution.getStepExecution().getJobExecution().getExecutionContext().put("tmpDir", tmpDir.toString());
        String guid = contribution.getStepExecution().getJobParameters().getString("guid");
        // Without a guid, no progress event is sent.
        if (guid != null) {
            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "CHANGE",
                new BatchJob(contribution.getStepExecution().getJobExecution()));
        }
        return RepeatStatus.FINISHED;
    }
}
