/*
 * Wires the inventory print job as three job-scoped tasklet steps. ExportJobPrepareTasklet
 * prepares the run, InventarPrintJobProcessTasklet does the print processing with the service
 * provider and SSE publisher, and cleanUpExportStep finishes the job. The job listener is attached
 * to every run, and each tasklet runs under kaiTransactionManager.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class InventarPrintJobConfiguration extends JobConfiguration {
	private static final String JOB = "InventarPrint";

	@Bean
	public Job inventarPrintJob(Step inventarPrintPrepareStep, Step inventarPrintStep, Step cleanUpExportStep) {
		var builder = new JobBuilder(JOB, jobRepository);
		// The "*" pattern sends every exit status of the print step, failure included, on to
		// cleanUpExportStep.
		var flow = builder.listener(kaiJobListener).start(inventarPrintPrepareStep).next(inventarPrintStep).on("*")
				.to(cleanUpExportStep).end();
		var job = flow.build();
		return job;
	}

	@Bean
	@JobScope
	public Step inventarPrintPrepareStep() {
		var step = new StepBuilder("InventarPrintPrepareStep", jobRepository)
				.tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, null), kaiTransactionManager).build();
		return step;
	}

	@Bean
	@JobScope
	public Step inventarPrintStep() {
		var step = new StepBuilder("InventarPrintStep", jobRepository)
				.tasklet(new InventarPrintJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
				.build();
		return step;
	}
}
