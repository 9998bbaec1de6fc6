/*
 * Wires the SpiegelDBImport job as three tasklet steps run in order. Prepare creates a temp
 * directory and records it along with the uploaded file name, import reads that file and stores
 * its records, and cleanup sets the final status and removes the directory. The repository,
 * listener, transaction manager and services used here are inherited from JobConfiguration.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Kai.server.batch.JobConfiguration;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SpiegelDBImportJobConfiguration extends JobConfiguration {

	private static final String JOB = "SpiegelDBImport";

	@Bean
	public Job spiegelDBImportJob(
		Step spiegelDBImportPrepareStep,
		Step spiegelDBImportStep,
		Step spiegelDBCleanupImportStep
	) {
        return new JobBuilder(JOB, jobRepository)
				.listener(kaiJobListener)
                .start(spiegelDBImportPrepareStep)
                .next(spiegelDBImportStep)
                .on("*")
                .to(spiegelDBCleanupImportStep)
                .end()
                .build();
    }

	@Bean
	@JobScope
	public Step spiegelDBImportPrepareStep(@Value("#{jobParameters['importTempFileName']}") String tempFileName) {
        return new StepBuilder("SpiegelDBImportPrepareStep", jobRepository)
				.tasklet(new SpiegelDBImportJobPrepareTasklet(tempFileName), kaiTransactionManager)
				.build();
    }

    @Bean
	@JobScope
	public Step spiegelDBImportStep() {
        return new StepBuilder("SpiegelDBImportStep", jobRepository)
				.tasklet(new SpiegelDBImportJobProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
				.build();
    }

	@Bean
	@JobScope
	public Step spiegelDBCleanupImportStep() {
        return new StepBuilder("SpiegelDBImportCleanupStep", jobRepository)
				.tasklet(new SpiegelDBImportJobCleanupTasklet(serviceProvider), kaiTransactionManager)
				.build();
    }

}
