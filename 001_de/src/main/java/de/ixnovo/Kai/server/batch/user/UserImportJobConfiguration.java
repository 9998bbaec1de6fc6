/*
 * Defines the Spring Batch user import job. A prepare step counts the records in the uploaded
 * workbook, then a single tasklet step performs the whole import, and the cleanup step follows
 * whatever the flow's outcome.
 */
package de.ixnovo.Kai.server.batch.user;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.server.batch.ImportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;

import java.util.Arrays;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.FlowBuilder;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.job.flow.Flow;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UserImportJobConfiguration extends JobConfiguration {

    /**
     * The two sheet names below are the sheets whose records the prepare step counts together.
     */
    private static final String JOB = "BenutzerImport";
    private static final String SHEETNAME_USER = "Benutzer";
    private static final String SHEETNAME_PERMISSIONS = "Zugriffsrechte";

    public UserImportJobConfiguration() {
        super();
    }

    @Bean
    public Job userImportJob(
            Step userImportPrepareStep,
            Step userImportStep,
            Step cleanUpImportStep) {
        Flow flow = new FlowBuilder<Flow>(JOB + "Flow")
                .start(userImportPrepareStep)
                .next(userImportStep)
                .build();

        // on("*") matches any exit status of the flow, so cleanUpImportStep runs after success and
        // failure alike.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(flow)
                    .on("*")
                    .to(cleanUpImportStep)
                .end()
                .build();
    }

    /**
     * The file name comes from the importTempFileName job parameter. The import tasklet reads that
     * same parameter, so both steps see the same file.
     */
    @Bean
    @JobScope
    public Step userImportPrepareStep() {
        return new StepBuilder("BenutzerImportPrepareStep", jobRepository)
                .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, "BENUTZER", jobParameters -> {
                    // The total is counted over both the "Benutzer" and "Zugriffsrechte" sheets,
                    // so progress covers users and permissions together.
                    return getTotalRecordCount(jobParameters.getString("importTempFileName"), Arrays.asList(SHEETNAME_USER, SHEETNAME_PERMISSIONS));
                }), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step userImportStep() throws ServiceException {
        return new StepBuilder("BenutzerImportStep", jobRepository)
                .tasklet(new UserImportJobProcessTasklet(serviceProvider, kaiSSEPublisher), kaiTransactionManager)
                .build();
    }

}
