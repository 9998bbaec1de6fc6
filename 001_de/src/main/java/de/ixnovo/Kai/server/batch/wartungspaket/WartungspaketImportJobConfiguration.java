/*
 * Wires the maintenance package import job with the job listener attached, in the same three-step
 * shape as the export: a prepare step that creates the temp directory, the import step and a
 * cleanup step. Every step is job scoped, so each job execution gets new tasklets, and all run
 * under the shared transaction manager. The cleanup tasklet is built with true, so besides
 * deleting the temp directory it clears the lock on the target Mandant.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring Batch configuration for importing a maintenance package into a Mandant; the cleanup step
 * runs whatever the exit status of the import step.
 */
@Configuration
public class WartungspaketImportJobConfiguration extends JobConfiguration {
    /**
     * Job name and prefix of the step names, for example "WartungspaketImportCleanupStep".
     */
    private static final String JOB = "WartungspaketImport";

    @Bean
    public Job wartungspaketImportJob(Step wartungspaketImportPrepareStep,
                                      Step wartungspaketImportStep,
                                      Step wartungspaketImportCleanupStep
    ) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(wartungspaketImportPrepareStep)
                .next(wartungspaketImportStep)
                .on("*")
                .to(wartungspaketImportCleanupStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step wartungspaketImportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new WartungspaketJobPrepareTasklet(kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step wartungspaketImportStep() {
        return new StepBuilder(JOB + "Step", jobRepository)
                .tasklet(new WartungspaketImportJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step wartungspaketImportCleanupStep() {
        // This step runs after any exit status of the import step, so the Mandant lock is also
        // cleared after a failed import.
        return new StepBuilder(JOB + "CleanupStep", jobRepository)
                .tasklet(new WartungspaketJobCleanupTasklet(serviceProvider, true), kaiTransactionManager)
                .build();
    }
}
