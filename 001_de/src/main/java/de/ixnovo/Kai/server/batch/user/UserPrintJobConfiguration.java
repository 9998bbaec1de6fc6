/*
 * Defines the user print job as a plain step sequence: prepareExportStep, then userPrintStep, then
 * cleanUpExportStep. userPrintStep runs a UserPrintJobProcessTasklet built with the service
 * provider and SSE publisher.
 */
package de.ixnovo.Kai.server.batch.user;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UserPrintJobConfiguration extends JobConfiguration {

    private static final String JOB = "BenutzerPrint";

    public UserPrintJobConfiguration() {
        super();
    }

    @Bean
    public Job userPrintJob(
            Step prepareExportStep,
            Step userPrintStep,
            Step cleanUpExportStep) {
        // There is no flow here; the on("*") transition is attached to userPrintStep, so
        // cleanUpExportStep runs whatever exit status that step ends with.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(prepareExportStep)
                    .next(userPrintStep)
                    .on("*")
                    .to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step userPrintStep() {
        return new StepBuilder("BenutzerPrintStep", jobRepository)
                .tasklet(new UserPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }
}
