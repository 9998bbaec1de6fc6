/*
 * Defines a Spring Batch job that imports asset rows from an uploaded file straight into the asset
 * book. The prepare step counts the records in the temporary import file. The import step then
 * reads each row as a field map with AnlagenExcelReader and hands it to AnlagenAnlbuWriter without
 * a processor, and the shared cleanup step runs last. Rows that fail are skipped instead of
 * stopping the job, and each skip is passed to a listener that holds the protocol list from the
 * job execution context.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ImportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Direktübergabe in Anlagenbuch
 */
@Configuration
public class DirektUeberleitungJobConfiguration extends JobConfiguration {
    /**
     * Job name and prefix of the step, reader and writer bean names.
     */
    private static final String JOB = "DirektUeberleitung";

    @Bean
    public Job direktUeberleitungJob(final Step direktUeberleitungPrepareStep, final Step direktUeberleitungExportStep, final Step cleanUpExportStep) {
        // "*" matches any exit status, so cleanup follows the import step even when that step
        // failed.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(direktUeberleitungPrepareStep)
                .next(direktUeberleitungExportStep)
                .on("*")
                .to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step direktUeberleitungPrepareStep() {
        // The job listener is registered on this step as well as on the job. The count covers the
        // file named by the "importTempFileName" job parameter, and only the single name
        // "Datenübergabe Anlagenbuch" is passed to getTotalRecordCount.
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .listener(kaiJobListener)
                .tasklet(new ImportJobPrepareTasklet(
                        kaiSSEPublisher,
                        jobParameters -> getTotalRecordCount(jobParameters.getString("importTempFileName"), List.of("Daten\u00fcbergabe Anlagenbuch"))
                ),
                        kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step direktUeberleitungExportStep(
            ItemReader<Map<String, Object>> direktUeberleitungReader,
            ItemWriter<Map<String, Object>> direktUeberleitungWriter,
            @Value("#{jobExecution.executionContext}") ExecutionContext context
    ) {
        // Chunk size 1 commits each row in its own transaction, so skipping one row does not roll
        // back rows already written. Because skipLimit is Integer.MAX_VALUE, only ImportSkipPolicy
        // decides whether a failing row is skipped. The skip listener receives the "protocol"
        // list, which is read from the job execution context when this job-scoped step is built.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Map<String, Object>, Map<String, Object>>chunk(1, kaiTransactionManager)
                .reader(direktUeberleitungReader)
                .writer(direktUeberleitungWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener(context.get("protocol", ArrayList.class)))
                .build();
    }

    @Bean
    @StepScope
    public AnlagenExcelReader direktUeberleitungReader(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr,
            @Value("#{jobParameters['importTempFileName']}") final String importTempFileName
            ) throws ServiceException {
        // The reader is bound to the uploaded temporary file named in the job parameters.
        return new AnlagenExcelReader(JOB + "Reader",
                serviceProvider,
                user,
                buckr,
                importTempFileName
                );
    }

    @Bean
    @StepScope
    public AnlagenAnlbuWriter direktUeberleitungWriter(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr
    ) throws ServiceException {
        // The writer needs only user and Buchungskreis, and rows reach it exactly as the reader
        // produced them.
        return new AnlagenAnlbuWriter(JOB + "Writer",
                serviceProvider,
                user,
                buckr
                );
    }
}
