/*
 * Defines a print job for Standorte. It runs the prepareExportStep bean, then a single tasklet
 * step built from StandortPrintJobProcessTasklet, then the cleanUpExportStep bean. The cleanup
 * runs whatever exit status the print step ends with.
 */
package de.ixnovo.Kai.server.batch.standorte;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class StandortPrintJobConfiguration extends JobConfiguration {

	private static final String JOB = "StandortPrint";

	/**
	 * Parameters are resolved by bean name, so prepareExportStep and cleanUpExportStep must keep
	 * matching the bean names.
	 */
	@Bean
	public Job standortPrintJob(
			Step prepareExportStep,
			Step standortPrintStep,
			Step cleanUpExportStep) {
		return new JobBuilder(JOB, jobRepository)
				.listener(kaiJobListener)
				.start(prepareExportStep)
				.next(standortPrintStep).on("*").to(cleanUpExportStep)
				.end()
				.build();
	}

	/**
	 * A tasklet step without reader or writer: all printing happens inside
	 * StandortPrintJobProcessTasklet.
	 */
	@Bean
	@JobScope
	public Step standortPrintStep() {
		return new StepBuilder(JOB + "Step", jobRepository)
				.tasklet(new StandortPrintJobProcessTasklet(
						serviceProvider,
						kaiSSEPublisher
				), kaiTransactionManager)
				.build();
	}

}
