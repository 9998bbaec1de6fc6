/*
 * Defines a Spring Batch job that imports Standort3 records from an uploaded Excel file through a
 * StandortWriter for the user, Buchungskreis and ImportMode passed as job parameters. The prepare
 * step counts the records in the file. The import step processes them one at a time. Records that
 * ImportSkipPolicy lets through as skips go, via ImportSkipListener, to an ExcelWriter that fills
 * an error file named from the job execution context. The cleanUpImportStep bean follows on any
 * exit status.
 */
package de.ixnovo.Kai.server.batch.standorte;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort3;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class StandortImportJobConfiguration extends JobConfiguration {

    /**
     * Job name and step name prefix, e.g. "StandortImportPrepareStep".
     */
    private static final String JOB = "StandortImport";

    /**
     * Several Step beans exist, so the parameters are matched to beans by name. on("*") makes
     * cleanup run after both success and failure of the import step.
     */
    @Bean
    public Job standortImportJob(
            Step standortImportPrepareStep,
            Step standortImportStep,
            Step cleanUpImportStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(standortImportPrepareStep)
                .next(standortImportStep).on("*").to(cleanUpImportStep)
                .end()
                .build();
    }

    /**
     * The count uses the same importTempFileName job parameter that the reader opens later.
     */
    @Bean
    @JobScope
    public Step standortImportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ImportJobPrepareTasklet(
                        kaiSSEPublisher,
                        "STANDORTE",
                        jobParameters -> getTotalRecordCount(
                                jobParameters.getString("importTempFileName"),
                                Standort3.class
                        )), kaiTransactionManager)
                        .build();
    }

    /**
     * With chunk size 1, a failing record rolls back only itself before the skip handling takes
     * over. stream() makes the step open, update and close the error writer, which it would
     * otherwise not manage because that writer is not the step's writer.
     */
    @Bean
    @JobScope
    public Step standortImportStep(
            ItemReader<Standort3> standortImportReader,
            ItemStreamWriter<Standort3> standortImportWriter,
            ErrorWriter<Standort3> standortImportErrorWriter) {
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Standort3, Standort3>chunk(1, kaiTransactionManager)
                .reader(standortImportReader)
                .writer(standortImportWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener(standortImportErrorWriter))
                .stream(standortImportErrorWriter)
                .build();
    }

    /**
     * Step scope lets the file name job parameter be bound when the step starts.
     */
    @Bean
    @StepScope
    public ItemStreamReader<Standort3> standortImportReader(
            @Value("#{jobParameters['importTempFileName']}") String importTempFileName) {
        return new ExcelReader<>("StandortImportReader", Standort3.class, importTempFileName);
    }

    /**
     * StandortWriter receives the job parameters unchanged and does the actual storing.
     */
    @Bean
    @StepScope
    public ItemStreamWriter<Standort3> standortImportWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['mode']}") ImportMode mode) {
        return new StandortWriter("StandortImportWriter", serviceProvider, user, buckr, mode);
    }

    /**
     * The error file name comes from the job execution context, so it must be present there before
     * the step is created.
     */
    @Bean
    @StepScope
    public ErrorWriter<Standort3> standortImportErrorWriter(
            @Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName) {
        return new ExcelWriter<>("StandortImportError", Standort3.class, errorTempFileName);
    }
}
