/*
 * Defines a Spring Batch job that reads rubriken from an uploaded Excel file and stores them
 * through a RubrikWriter for the user, Buchungskreis and ImportMode given as job parameters. The
 * prepare step counts the records in the file with getTotalRecordCount. The import step then
 * processes the records one at a time. Records rejected by ImportSkipPolicy are not fatal:
 * ImportSkipListener hands them to an ExcelWriter that builds an error file, whose name comes from
 * the job execution context. The cleanUpImportStep bean runs last, whatever the import step's exit
 * status.
 */
package de.ixnovo.Kai.server.batch.rubriken;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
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

@Configuration
public class RubrikImportJobConfiguration extends JobConfiguration {

    /**
     * Serves as the job name and as the step name prefix, e.g. "RubrikImportPrepareStep".
     */
    private static final String JOB = "RubrikImport";

    /**
     * Step parameters are matched to beans by name because several Step beans exist. on("*") sends
     * every exit status of the import step to cleanup.
     */
    @Bean
    public Job rubrikImportJob(
            Step rubrikImportPrepareStep,
            Step rubrikImportStep,
            Step cleanUpImportStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(rubrikImportPrepareStep)
                .next(rubrikImportStep).on("*").to(cleanUpImportStep)
                .end()
                .build();
    }

    /**
     * The record count is computed from the same importTempFileName job parameter that the reader
     * later opens, so both work on one file.
     */
    @Bean
    @JobScope
    public Step rubrikImportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .listener(kaiJobListener)
                .tasklet(new ImportJobPrepareTasklet(
                        kaiSSEPublisher,
                        "RUBRIKEN",
                        jobParameters -> getTotalRecordCount(
                                jobParameters.getString("importTempFileName"),
                                Rubrik.class
                        )), kaiTransactionManager)
                        .build();
    }

    /**
     * Chunk size 1 means a failing record rolls back only itself before the skip handling decides
     * on it. The error writer is neither the step's reader nor its writer, so registering it with
     * stream() is what gets it opened, updated and closed with the step; without that it would
     * never be opened.
     */
    @Bean
    @JobScope
    public Step rubrikImportStep(
            ItemReader<Rubrik> rubrikImportReader,
            ItemWriter<Rubrik> rubrikImportWriter,
            ErrorWriter<Rubrik> rubrikImportErrorWriter) {
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Rubrik, Rubrik>chunk(1, kaiTransactionManager)
                .reader(rubrikImportReader)
                .writer(rubrikImportWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener(rubrikImportErrorWriter))
                .stream(rubrikImportErrorWriter)
                .build();
    }

    /**
     * Step scope lets the file name job parameter be bound at step start.
     */
    @Bean
    @StepScope
    public ItemStreamReader<Rubrik> rubrikImportReader(
            @Value("#{jobParameters['importTempFileName']}") String tempFileName) {
        return new ExcelReader<>("RubrikImportReader", Rubrik.class, tempFileName);
    }

    /**
     * User, Buchungskreis and ImportMode are passed unchanged to RubrikWriter, which performs the
     * actual storing.
     */
    @Bean
    @StepScope
    public ItemStreamWriter<Rubrik> rubrikImportWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['mode']}") ImportMode mode) {
        return new RubrikWriter("RubrikImportWriter", serviceProvider, user, buckr, mode);
    }

    /**
     * The error file name comes from the job execution context, unlike the import file name, so it
     * has to be present there before this step is created.
     */
    @Bean
    @StepScope
    public ErrorWriter<Rubrik> rubrikImportErrorWriter(
            @Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName) {
        return new ExcelWriter<>("RubrikImportError", Rubrik.class, errorTempFileName);
    }
}
