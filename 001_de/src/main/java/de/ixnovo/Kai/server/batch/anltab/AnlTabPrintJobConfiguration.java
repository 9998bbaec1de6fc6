/*
 * Builds the print job for a table. It runs a prepare step, then a tasklet step that does the
 * printing, then a clean-up step that follows the print step whatever its exit status.
 */
package de.ixnovo.Kai.server.batch.anltab;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * JobConfiguration for AnlTabPrint
 *
 */
@Configuration
public class AnlTabPrintJobConfiguration extends JobConfiguration {
    private static final String JOB = "AnlTabPrint";

    /**
     * The surrounding steps are injected by bean name; cleanUpExportStep is the same step that the
     * export job ends with.
     */
    @Bean
    public Job anlTabPrintJob(
            Step prepareExportStep,
            Step anlTabPrintStep,
            Step cleanUpExportStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareExportStep)
                .next(anlTabPrintStep).on("*").to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step anlTabPrintStep() {
        // A single tasklet step, in which AnlTabPrintJobProcessTasklet does the work with the
        // service provider and the event publisher under kaiTransactionManager.
        return new StepBuilder(JOB + "Step", jobRepository).tasklet(
                        new AnlTabPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher),
                        kaiTransactionManager)
                .build();
    }
}
