/*
 * Defines the asset reconciliation batch job as three steps in sequence: preparing the export,
 * running the reconciliation tasklet, and cleaning up the export. The beans for the first and last
 * step come from elsewhere in the context.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Batch Job Konfiguration für den Anlagenabgleich
 *
 */
@Configuration
public class AbgleichJobConfiguration extends JobConfiguration {
    private static final String JOB = "AnlagenAbgleich";

    @Bean
    public Job abgleichJob(
            Step prepareExportStep,
            Step abgleichStep,
            Step cleanUpExportStep
    ) {
        // The on("*") transition sends every exit status of the reconciliation step, including a
        // failure, on to the clean-up step.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareExportStep)
                .next(abgleichStep).on("*").to(cleanUpExportStep)
                .end()
                .build();
    }

    /**
     * Job scope builds a fresh step and a fresh tasklet for each job execution.
     */
    @Bean
    @JobScope
    public Step abgleichStep() {
        return new StepBuilder(JOB + "Step", jobRepository)
                .tasklet(new AbgleichProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
                .build();
    }
}
