/*
 * Defines the MandantPrint job: a prepare step, then the print tasklet, then the cleanup step. The
 * print step is job-scoped and runs MandantPrintJobProcessTasklet with the service provider and
 * the SSE publisher under the shared transaction manager.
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
 * Konfiguration des Batchjobs zum Druck eines Mandanten.
 *
 */
@Configuration
public class MandantPrintJobConfiguration extends JobConfiguration {
    private static final String JOB = "MandantPrint";

    /**
     * prepareExportStep and cleanUpExportStep are injected as beans. The "*" transition sends
     * every outcome of the print step, failed or not, on to cleanUpExportStep.
     */
    @Bean
    public Job mandantPrintJob(Step prepareExportStep, Step mandantPrintStep, Step cleanUpExportStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareExportStep)
                .next(mandantPrintStep)
                .on("*").to(cleanUpExportStep)
                .end().build();
    }

    @Bean
    @JobScope
    public Step mandantPrintStep() {
        return new StepBuilder("MandantPrintStep", jobRepository)
                .tasklet(new MandantPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }
}
