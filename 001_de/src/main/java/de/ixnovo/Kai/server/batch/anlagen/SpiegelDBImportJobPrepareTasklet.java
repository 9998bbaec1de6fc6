/*
 * First step of the import. It creates a fresh temporary directory and stores its path as
 * "tmpDir", and the uploaded file name as "tmpFile", in the job execution context. Unlike a step's
 * own context, the job context is visible to the later process and cleanup steps.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.StoppableTasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class SpiegelDBImportJobPrepareTasklet implements StoppableTasklet {

    private final String tempFileName;

    public SpiegelDBImportJobPrepareTasklet(final String tempFileName) {
        this.tempFileName = tempFileName;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        final JobParameters jobParameters = contribution.getStepExecution().getJobParameters();

        // The "KAI" prefix only shapes the directory name; the platform appends a unique part, so
        // parallel jobs get separate directories.
        final Path tmpDir = Files.createTempDirectory("KAI");
        contribution.getStepExecution().getJobExecution().getExecutionContext().put("tmpDir", tmpDir.toString());
        contribution.getStepExecution().getJobExecution().getExecutionContext().put("tmpFile", tempFileName);

        return RepeatStatus.FINISHED;
    }

    @Override
    public void stop() {

    }
}
