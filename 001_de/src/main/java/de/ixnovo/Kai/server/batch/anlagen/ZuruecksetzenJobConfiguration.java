/*
 * Defines the Zuruecksetzen job: prepareExportStep first, then zuruecksetzenStep running
 * ZuruecksetzenProcessTasklet, then cleanUpExportStep.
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

@Configuration
public class ZuruecksetzenJobConfiguration extends JobConfiguration {
    private static final String JOB = "Zuruecksetzen";

    @Bean
    public Job zuruecksetzenJob(Step prepareExportStep,
                                Step zuruecksetzenStep,
                                Step cleanUpExportStep) {
        // The "*" transition sends every exit status of zuruecksetzenStep, failures included, on
        // to cleanUpExportStep.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareExportStep)
                .next(zuruecksetzenStep).on("*").to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step zuruecksetzenStep() {
        // @JobScope builds a fresh tasklet per job execution, and the tasklet's single execute
        // call runs under kaiTransactionManager.
        return new StepBuilder(JOB+"Step", jobRepository)
                .tasklet(new ZuruecksetzenProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
                .build();
    }
}
