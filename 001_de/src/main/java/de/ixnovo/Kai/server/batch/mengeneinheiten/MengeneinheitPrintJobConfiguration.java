/*
 * Defines the Mengeneinheit print job as three steps in order: the shared prepareExportStep, then
 * a tasklet step that runs MengeneinheitPrintJobProcessTasklet with the service provider and the
 * SSE publisher, then cleanUpExportStep. cleanUpExportStep follows the print step on any exit
 * status. The prepare and cleanup steps are injected by bean name and are shared with other jobs,
 * so changing them affects those jobs too.
 */
package de.ixnovo.Kai.server.batch.mengeneinheiten;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MengeneinheitPrintJobConfiguration extends JobConfiguration {
    private static final String JOB = "MengeneinheitPrint";

    @Bean
    public Job mengeneinheitPrintJob(Step prepareExportStep,
                                     Step mengeneinheitPrintStep,
                                     Step cleanUpExportStep
    ) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareExportStep)
                .next(mengeneinheitPrintStep)
                .on("*")
                .to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step mengeneinheitPrintStep() {
        return new StepBuilder(JOB + "Step", jobRepository)
                .tasklet(new MengeneinheitPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

}
