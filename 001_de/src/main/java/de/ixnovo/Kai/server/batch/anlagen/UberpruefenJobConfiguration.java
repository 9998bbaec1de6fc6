/*
 * Defines the AnlagenUeberpruefen job as three steps in order: prepareExportStep, ueberpruefenStep
 * and cleanUpExportStep. The two export steps are injected as beans by parameter name. Only the
 * check step is built here; it runs UeberpruefenProcessTasklet under the inherited transaction
 * manager.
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
public class UberpruefenJobConfiguration extends JobConfiguration {

	private static final String JOB = "AnlagenUeberpruefen";
	
	@Bean
	public Job ueberpruefenJob(
			Step prepareExportStep,
			Step ueberpruefenStep,
			Step cleanUpExportStep
	) {
        return new JobBuilder(JOB, jobRepository)
				.listener(kaiJobListener)
                .start(prepareExportStep)
                .next(ueberpruefenStep)
                .on("*")
                .to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
	@JobScope
	public Step ueberpruefenStep() {
        return new StepBuilder("AnlagenUeberpruefenStep", jobRepository)
				.tasklet(new UeberpruefenProcessTasklet(serviceProvider, kaiSSEPublisher, objectMapper), kaiTransactionManager)
				.build();
    }

}
