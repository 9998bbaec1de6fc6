/*
 * Defines the Spring Batch job that prints FreifeldDef records. prepareExportStep runs first, then
 * a tasklet step running FreifelddefPrintJobProcessTasklet, then cleanUpExportStep.
 */
package de.ixnovo.Kai.server.batch.freifelddefs;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FreifelddefPrintJobConfiguration extends JobConfiguration {
    private static final String JOB = "FreifelddefPrint";

    @Bean
    public Job freifelddefPrintJob(Step prepareExportStep, Step freifelddefPrintStep, Step cleanUpExportStep) {
        // The cleanup step follows the print step on every exit status, so it also runs after a
        // failed print.
        return new JobBuilder(JOB, jobRepository).listener(kaiJobListener).start(prepareExportStep).next(freifelddefPrintStep).on("*").to(cleanUpExportStep).end().build();
    }

    @Bean
    @JobScope
    public Step freifelddefPrintStep() {
        // The tasklet gets serviceProvider and kaiSSEPublisher, and each of its execute calls runs
        // in a kaiTransactionManager transaction.
        return new StepBuilder(JOB + "Step", jobRepository).tasklet(new FreifelddefPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager).build();
    }
}
