/*
 * Builds the import job that reads field definitions from an uploaded spreadsheet and applies them
 * to one table according to the import mode. A prepare step counts the rows in the file. The main
 * step then reads and writes the rows one at a time. Failing rows are handled by the skip policy
 * and by the skip listener, which is given the error writer for a separate error spreadsheet. A
 * clean-up step follows the main step whatever its exit status.
 */
package de.ixnovo.Kai.server.batch.anltab;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ErrorWriter;
import de.ixnovo.Kai.server.batch.ExcelReader;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ImportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * JobConfiguration für Import
 *
 */
@SuppressWarnings("unchecked")
@Configuration
public class AnlTabImportJobConfiguration extends JobConfiguration {
    /**
     * Prefix for the job name and for every step and component name built here.
     */
    private static final String JOB = "AnlTabImport";

    @Bean
    public Job anlTabImportJob(
            Step anlTabImportPrepareStep,
            Step anlTabImportStep,
            Step cleanUpImportStep) {
        // on("*") sends every exit status of the import step, failure included, to the clean-up
        // step.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(anlTabImportPrepareStep)
                .next(anlTabImportStep).on("*").to(cleanUpImportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step anlTabImportPrepareStep() {
        // The reported total is the record count of the uploaded file read as AnlTabFeldDef rows,
        // taken from the same importTempFileName job parameter that the reader opens.
        return new StepBuilder(JOB + "PrepareStep", jobRepository).listener(kaiJobListener).tasklet(
                new ImportJobPrepareTasklet(
                        kaiSSEPublisher,
                        "ANLAGENTABLEAU",
                        jobParameters -> getTotalRecordCount(jobParameters.getString("importTempFileName"), AnlTabFeldDef.class)
                ),
                kaiTransactionManager).build();
    }

    @Bean
    @JobScope
    public Step anlTabImportStep(
            @Value("#{jobParameters['user']}")
                    User user,
            @Value("#{jobParameters['buckr']}")
                    Buchungskreis buckr,
            @Value("#{jobParameters['mode']}")
                    ImportMode mode,
            ItemReader<AnlTabFeldDef> anlTabImportReader,
            ItemWriter<AnlTabFeldDef> anlTabImportWriter,
            ErrorWriter<AnlTabFeldDef> anlTabImportErrorWriter
    ) {
        // Chunk size 1 keeps each row in its own transaction, so a failing row is rolled back
        // alone. A skip limit of Integer.MAX_VALUE leaves the decision whether to skip entirely to
        // ImportSkipPolicy. The error writer is registered as a stream so that the step opens,
        // updates and closes it, because it is not the step's own writer.
        return new StepBuilder(JOB + "Step", jobRepository).
                <AnlTabFeldDef, AnlTabFeldDef>chunk(1, kaiTransactionManager)
                .reader(anlTabImportReader).writer(anlTabImportWriter)
                .faultTolerant().skipPolicy(new ImportSkipPolicy()).skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener(anlTabImportErrorWriter))
                .stream(anlTabImportErrorWriter)
                .build();
    }

    /**
     * Step-scoped so that the file name is bound per run; it reads the same file the prepare step
     * counted.
     */
    @Bean
    @StepScope
    public ItemStreamReader<AnlTabFeldDef> anlTabImportReader(
            @Value("#{jobParameters['importTempFileName']}") String tempFileName
    ) {
        return new ExcelReader<>(JOB + "Reader", AnlTabFeldDef.class, tempFileName);
    }

    /**
     * Loads the target table once when the step starts; the writer compares every row's
     * application ID and mode with this table and takes its table name from it.
     */
    @Bean
    @StepScope
    public ItemStreamWriter<AnlTabFeldDef> anlTabImportWriter(
            @Value("#{jobParameters['user']}")
                    User user,
            @Value("#{jobParameters['buckr']}")
                    Buchungskreis buckr,
            @Value("#{jobParameters['svid']}")
                    Long[] svid,
            @Value("#{jobParameters['mode']}")
                    ImportMode mode
    ) throws ServiceException {
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, svid[0]);
        return new AnlTabPojoWriter(JOB + "Writer", serviceProvider, user, buckr, anlTab, mode);
    }

    /**
     * The error file name comes from the job execution context, so it must be stored there before
     * this step runs. The plain ExcelWriter is used, without the ID and mode stamping done by the
     * export writer.
     */
    @Bean
    @StepScope
    public ErrorWriter<AnlTabFeldDef> anlTabImportErrorWriter(
            @Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName
    ) {
        return new ExcelWriter<>(
                JOB + "Error",
                AnlTabFeldDef.class,
                errorTempFileName
        );
    }
}
