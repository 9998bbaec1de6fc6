/*
 * Defines a print job for rubriken. It runs the prepareExportStep bean, then a single tasklet step
 * built from RubrikPrintJobProcessTasklet, then the cleanUpExportStep bean. The cleanup runs
 * whatever exit status the print step ends with.
 */
package de.ixnovo.Kai.server.batch.rubriken;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RubrikPrintJobConfiguration extends JobConfiguration {

	private static final String JOB = "RubrikPrint";

	/**
	 * The parameters are resolved by bean name, so prepareExportStep and cleanUpExportStep must
	 * match those bean names exactly.
	 */
	@Bean
	public Job rubrikPrintJob(
			Step prepareExportStep,
			Step rubrikPrintStep,
			Step cleanUpExportStep) {
		return new JobBuilder(JOB, jobRepository)
				.listener(kaiJobListener)
				.start(prepareExportStep)
				.next(rubrikPrintStep).on("*").to(cleanUpExportStep)
				.end()
				.build();
	}

	/**
	 * A tasklet step, not a chunk step: all printing work happens inside
	 * RubrikPrintJobProcessTasklet.
	 */
	@Bean
	@JobScope
	public Step rubrikPrintStep() {
		return new StepBuilder(JOB + "Step", jobRepository)
				.tasklet(new RubrikPrintJobProcessTasklet(
						serviceProvider,
						kaiSSEPublisher
				), kaiTransactionManager)
				.build();
	}

}
