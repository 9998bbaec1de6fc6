/*
 * Imports organisational units (Bereich rows) from one Excel sheet as a Spring Batch job. A
 * prepare step counts the sheet's rows. An import step then reads each row and hands it to an
 * OrgeinheitWriter. Rows whose failures the skip policy allows are recorded in an Excel error
 * file. A clean-up step runs afterwards whatever the import step's outcome. The readers and
 * writers are step-scoped so that each run binds its own file names, user, Buchungskreis and mode.
 */
package de.ixnovo.Kai.server.batch.orgeinheiten;

import de.ixnovo.Kai.pojo.Bereich;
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

import java.util.Arrays;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OrgeinheitImportJobConfiguration extends JobConfiguration {

    /**
     * Serves as the job name and as the prefix of every step, reader and writer name built below.
     */
    private static final String JOB = "OrgeinheitImport";
    /**
     * Used both for reading and counting rows and as the sheet name of the error file.
     */
    private static final String SHEETNAME = "Orgeinheiten";

    @Bean
    public Job orgeinheitImportJob(final Step orgeinheitImportPrepareStep,
                                   final Step orgeinheitImportStep,
                                   final Step cleanUpImportStep) {
        // The "*" pattern matches every exit status of the import step, so clean-up also runs
        // after a failed import.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(orgeinheitImportPrepareStep)
                .next(orgeinheitImportStep)
                .on("*")
                .to(cleanUpImportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step orgeinheitImportPrepareStep() {
        // The tasklet gets a function that counts the rows of the uploaded temp file's sheet,
        // using the importTempFileName job parameter.
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, "ORGEINHEITEN", jobParameters ->
                        getTotalRecordCount(jobParameters.getString("importTempFileName"), Arrays.asList(SHEETNAME))),
                        kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step orgeinheitImportStep(final ItemReader<Bereich> orgeinheitImportReader,
                                     final ItemStreamWriter<Bereich> orgeinheitImportWriter,
                                     final ErrorWriter<Bereich> orgeinheitImportErrorWriter) {
        // With a chunk size of 1, each row commits in its own transaction, so a skipped row does
        // not roll back others. With the skip limit at Integer.MAX_VALUE, ImportSkipPolicy alone
        // decides what is skipped. Registering the error writer as a stream makes the step open,
        // update and close it.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Bereich, Bereich>chunk(1, kaiTransactionManager)
                .reader(orgeinheitImportReader)
                .writer(orgeinheitImportWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<Bereich>(orgeinheitImportErrorWriter))
                .stream(orgeinheitImportErrorWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<Bereich> orgeinheitImportReader(
            @Value("#{jobParameters['importTempFileName']}") final String importTempFileName) {
        // Step scope delays creation until the step runs, so the job parameter can be injected.
        return new ExcelReader<Bereich>(JOB + "Reader", SHEETNAME, Bereich.class, importTempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Bereich> orgeinheitImportWriter(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr,
            @Value("#{jobParameters['mode']}") final ImportMode mode) {
        final OrgeinheitWriter writer = new OrgeinheitWriter(JOB + "Writer",
                serviceProvider, user, buckr, mode);
        return writer;
    }

    @Bean
    @StepScope
    public ErrorWriter<Bereich> orgeinheitImportErrorWriter(
            @Value("#{jobExecutionContext['errorTempFileName']}") final String errorTempFileName) {
        // The file name comes from the job execution context, not the job parameters, so it must
        // already be stored there when this step starts.
        return new ExcelWriter<Bereich>(JOB + "Error", SHEETNAME, Bereich.class, errorTempFileName);
    }
}
