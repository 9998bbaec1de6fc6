/*
 * Wires the maintenance package export job with the job listener attached: a prepare step, the
 * export step and a cleanup step. Each step is job scoped, so every job execution gets fresh
 * tasklet instances, and each runs under the shared transaction manager. The prepare step stores
 * the temp directory that the export writes into and the cleanup step deletes. The cleanup tasklet
 * is built with false, so unlike the import's it releases no Mandant lock.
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
 * Spring Batch configuration for exporting the data of a Mandant into a maintenance package; the
 * cleanup step runs whatever the exit status of the export step.
 */
@Configuration
public class WartungspaketExportJobConfiguration extends JobConfiguration {
    /**
     * Job name and prefix of the three step names, for example "WartungspaketExportPrepareStep".
     */
    private static final String JOB = "WartungspaketExport";

    @Bean
    public Job wartungspaketExportJob(Step wartungspaketExportPrepareStep,
                                      Step wartungspaketExportStep,
                                      Step wartungspaketExportCleanupStep
    ) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(wartungspaketExportPrepareStep)
                .next(wartungspaketExportStep)
                .on("*")
                .to(wartungspaketExportCleanupStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step wartungspaketExportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new WartungspaketJobPrepareTasklet(kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step wartungspaketExportStep() {
        return new StepBuilder(JOB + "Step", jobRepository)
                .tasklet(new WartungspaketExportJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step wartungspaketExportCleanupStep() {
        return new StepBuilder(JOB + "CleanupStep", jobRepository)
                .tasklet(new WartungspaketJobCleanupTasklet(serviceProvider, false), kaiTransactionManager)
                .build();
    }
}
