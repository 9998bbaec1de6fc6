/*
 * Defines the single-step MandantCopy job. The job runs under the shared job listener, and its one
 * step hands the whole copy to MandantCopyJobProcessTasklet under the shared transaction manager.
 */
package de.ixnovo.Kai.server.batch.mandanten;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 *
 * Konfiguration des BatchJobs zum Kopieren eines Mandanten.
 *
 */
@Configuration
public class MandantCopyJobConfiguration extends JobConfiguration {
    private static final String JOB = "MandantCopy";

    @Bean
    public Job mandantCopyJob(Step mandantCopyStep) {
        return new JobBuilder(JOB, jobRepository)
            .listener(kaiJobListener)
            .start(mandantCopyStep)
            .build();
    }

    /**
     * Job-scoped, so a fresh step and tasklet are built for each job execution, and the tasklet
     * reads that execution's parameters.
     */
    @Bean
    @JobScope
    public Step mandantCopyStep() {
        return new StepBuilder("MandantCopyStep", jobRepository)
                .tasklet(new MandantCopyJobProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
                .build();
    }

}
