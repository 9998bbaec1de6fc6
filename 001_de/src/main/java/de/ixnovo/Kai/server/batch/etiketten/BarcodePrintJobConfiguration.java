/*
 * Defines the barcode print job as three steps in a row: a preparation step, the barcode print
 * step and a clean-up step. Repository, listener and services come from JobConfiguration, and the
 * print work is delegated to BarcodePrintJobProcessTasklet.
 */
package de.ixnovo.Kai.server.batch.etiketten;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BarcodePrintJobConfiguration extends JobConfiguration
{
    private static final String JOB = "BarcodePrint";

    @Bean
    public Job barcodePrintJob(Step prepareExportStep, Step barcodePrintStep, Step cleanUpExportStep)
    {
        // The "*" transition sends the job to cleanUpExportStep whatever exit status
        // barcodePrintStep ends with, so clean-up also runs after that step fails or is cancelled.
        return new JobBuilder(JOB, jobRepository)
            .listener(kaiJobListener)
            .start(prepareExportStep)
            .next(barcodePrintStep).on("*").to(cleanUpExportStep)
            .end()
            .build();
    }

    @Bean
    @JobScope
    public Step barcodePrintStep()
    {
        return new StepBuilder(JOB + "Step", jobRepository)
            .tasklet(new BarcodePrintJobProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
            .build();
    }
}
