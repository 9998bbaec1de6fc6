/*
 * Registers the Reimportieren job. It prepares the export, runs the reimport tasklet and then,
 * whatever exit status that step ends with ("*"), still continues to the cleanup step.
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
public class ReimportierenJobConfiguration extends JobConfiguration {
    private final static String JOB = "Reimportieren";

    @Bean
    public Job reimportierenJob(Step prepareExportStep, Step reimportierenStep, Step cleanUpExportStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareExportStep)
                .next(reimportierenStep).on("*").to(cleanUpExportStep)
                .end()
                .build();
    }

    /**
     * With JobScope, a new tasklet is created for each job execution. The tasklet reads user,
     * booking circle and parameters itself from the step's job parameters.
     */
    @Bean
    @JobScope
    public Step reimportierenStep() {
        return new StepBuilder("ReimportierenStep", jobRepository)
                .tasklet(new ReimportierenProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
                .build();
    }
}
