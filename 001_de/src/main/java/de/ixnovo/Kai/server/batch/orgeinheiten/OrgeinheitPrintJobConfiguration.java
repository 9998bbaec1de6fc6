/*
 * Defines the OrgeinheitPrint job as three steps: the shared export prepare step, a tasklet step
 * that prints the organisation units, and the shared export cleanup step. The on("*") transition
 * sends every exit status of the print step to cleanup, so the cleanup step also runs when
 * printing fails. jobRepository, kaiJobListener, serviceProvider, kaiSSEPublisher and
 * kaiTransactionManager come from JobConfiguration.
 */
package de.ixnovo.Kai.server.batch.orgeinheiten;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring Batch configuration for printing organisation units, run between the shared export prepare and
 * cleanup steps.
 */
@Configuration
public class OrgeinheitPrintJobConfiguration extends JobConfiguration {
    /**
     * Serves as the job name and as the prefix of the print step's name.
     */
    private static final String JOB = "OrgeinheitPrint";

    @Bean
    public Job orgeinheitPrintJob(Step prepareExportStep,
                                  Step orgeinheitPrintStep,
                                  Step cleanUpExportStep
    ) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareExportStep)
                .next(orgeinheitPrintStep)
                .on("*")
                .to(cleanUpExportStep)
                .end()
                .build();
    }

    /**
     * Job-scoped, so each job execution gets its own step and tasklet instance.
     */
    @Bean
    @JobScope
    public Step orgeinheitPrintStep() {
        return new StepBuilder(JOB + "Step", jobRepository)
                .tasklet(new OrgeinheitPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

}
