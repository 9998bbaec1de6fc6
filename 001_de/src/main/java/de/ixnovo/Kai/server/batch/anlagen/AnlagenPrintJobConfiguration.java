/*
 * Builds the Spring Batch job that prints assets. It runs prepareExportStep, then a single tasklet
 * step, then cleanUpExportStep. The tasklet, AnlagenPrintJobProcessTasklet, does all the work in
 * one call under kaiTransactionManager, with the shared services, event publisher and object
 * mapper passed in.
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
public class AnlagenPrintJobConfiguration extends JobConfiguration {
	private final static String JOB="AnlagenPrint";
	
	@Bean
	public Job anlagenPrintJob(
			Step prepareExportStep,
			Step anlagenPrintStep,
			Step cleanUpExportStep) {
		// The "*" transition sends every exit status of the print step to cleanUpExportStep, so
		// cleanup also runs after a failure.
		return new JobBuilder(JOB, jobRepository)
				.listener(kaiJobListener)
				.start(prepareExportStep)
				.next(anlagenPrintStep)
				.on("*")
				.to(cleanUpExportStep)
				.end().build();
	}
	
	@Bean
	@JobScope
	public Step anlagenPrintStep() {
		return new StepBuilder(JOB+"Step", jobRepository)
				.tasklet(
					new AnlagenPrintJobProcessTasklet(
							serviceProvider,
							kaiSSEPublisher,
							objectMapper),
					kaiTransactionManager)
				.build();
	}
	
}
