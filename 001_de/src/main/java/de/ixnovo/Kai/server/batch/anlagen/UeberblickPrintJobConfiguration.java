/*
 * Defines the AnlagenUeberblickPrint job as three steps in order: prepareExportStep,
 * ueberblickPrintStep and cleanUpExportStep. The two export steps are injected as beans by
 * parameter name. Only the print step is built here; it runs UeberblickPrintJobProcessTasklet
 * under the inherited transaction manager.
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
public class UeberblickPrintJobConfiguration extends JobConfiguration {

	private static final String JOB = "AnlagenUeberblickPrint";
	
	@Bean
	public Job ueberblickPrintJob(
			Step prepareExportStep,
			Step ueberblickPrintStep,
			Step cleanUpExportStep
	) {
        return new JobBuilder(JOB, jobRepository)
				.listener(kaiJobListener)
                .start(prepareExportStep)
                .next(ueberblickPrintStep)
                .on("*")
                .to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
	@JobScope
	public Step ueberblickPrintStep() {
        return new StepBuilder("AnlagenUeberblickPrintStep", jobRepository)
				.tasklet(new UeberblickPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
				.build();
    }

}
