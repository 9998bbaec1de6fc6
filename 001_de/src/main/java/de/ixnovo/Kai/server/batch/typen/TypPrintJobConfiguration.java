/*
 * Defines the TypPrint job as three steps with the job listener attached: the shared export
 * prepare step, the type print step and the export cleanup step. The transition on "*" matches any
 * exit status of the print step, so cleanup runs whether printing succeeds or fails.
 */
package de.ixnovo.Kai.server.batch.typen;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring Batch configuration for printing types, run between the shared export prepare and
 * cleanup steps.
 */
@Configuration
public class TypPrintJobConfiguration extends JobConfiguration {
    /**
     * Job name and prefix of the step name, giving "TypPrintStep".
     */
    private static final String JOB = "TypPrint";

    @Bean
    public Job typPrintJob(Step prepareExportStep,
                           Step typPrintStep,
                           Step cleanUpExportStep
    ) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareExportStep)
                .next(typPrintStep)
                .on("*")
                .to(cleanUpExportStep)
                .end()
                .build();
    }

    /**
     * Job scoped, so each job execution gets a new tasklet, built from the service provider and
     * SSE publisher inherited from JobConfiguration.
     */
    @Bean
    @JobScope
    public Step typPrintStep() {
        return new StepBuilder(JOB + "Step", jobRepository)
                .tasklet(new TypPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

}
