/*
 * Defines the single-step MandantDelete job. The job runs under the shared job listener, and its
 * step delegates the deletion to MandantDeleteJobProcessTasklet under the shared transaction
 * manager.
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
 * Konfiguration der Batch-Job-Definition zum Löschen einer Mandantendefinition.
 *
 */
@Configuration
public class MandantDeleteJobConfiguration extends JobConfiguration {
    private static final String JOB = "MandantDelete";

    @Bean
    public Job mandantDeleteJob(Step mandantDeleteStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(mandantDeleteStep)
                .build();
    }

    /**
     * Job-scoped, so each job execution gets a new step and tasklet bound to that execution's
     * parameters.
     */
    @Bean
    @JobScope
    public Step mandantDeleteStep() {
        return new StepBuilder("MandantDeleteStep", jobRepository)
                .tasklet(new MandantDeleteJobProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
                .build();
    }
}
