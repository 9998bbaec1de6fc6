/*
 * Imports table rows from one sheet of an uploaded Excel file as a Spring Batch job of three
 * steps. A prepare tasklet first counts the records on the sheet. The import step then reads and
 * writes each row in turn, and any row that fails is copied to an error workbook. The shared
 * clean-up step runs at the end. Reader, writer and error writer are step-scoped, so they take the
 * file names, user, company code and mode of the current run.
 */
package de.ixnovo.Kai.server.batch.tabellen;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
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
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TabelleImportJobConfiguration extends JobConfiguration {
    private static final String JOB = "TabelleImport";
    /**
     * One sheet name serves the record count, the reader and the error writer, so the counted
     * rows, the read rows and the rejected rows all come from the same sheet.
     */
    private static final String SHEETNAME = "Tabellen";

    @Bean
    public Job tabelleImportJob(
            Step tabelleImportPrepareStep,
            Step tabelleImportStep,
            Step cleanUpImportStep) {
        // The "*" pattern sends the flow to clean-up whatever exit status the import step ends
        // with, including FAILED. If the prepare step fails, the default transitions end the job
        // before the import step runs.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(tabelleImportPrepareStep)
                .next(tabelleImportStep)
                .on("*")
                .to(cleanUpImportStep)
                .end()
                .build();
    }


    @Bean
    @JobScope
    public Step tabelleImportPrepareStep() {
        // The count function reads the sheet named by SHEETNAME from the file in the job parameter
        // importTempFileName, so that parameter must be set when the job is launched.
        return new StepBuilder("TabelleImportPrepareStep", jobRepository)
                .listener(kaiJobListener)
                .tasklet(new ImportJobPrepareTasklet(
                                kaiSSEPublisher,
                                "TABELLEN",
                                jobParameters -> getTotalRecordCount(jobParameters.getString("importTempFileName"), Arrays.asList(SHEETNAME))),
                        kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step tabelleImportStep(
            ItemReader<Tabelle> tabelleImportReader,
            ItemWriter<Tabelle> tabelleImportWriter,
            ErrorWriter<Tabelle> tabelleImportErrorWriter) {
        // With a chunk size of 1, each row is committed in its own transaction, so a failing row
        // rolls back only itself. The skip limit of Integer.MAX_VALUE leaves every skip decision
        // to ImportSkipPolicy rather than to a count.
        return new StepBuilder("TabelleImportStep", jobRepository)
                .<Tabelle, Tabelle>chunk(1, kaiTransactionManager)
                .reader(tabelleImportReader)
                .writer(tabelleImportWriter)
                .faultTolerant().skipPolicy(new ImportSkipPolicy()).skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener(tabelleImportErrorWriter))
                .stream(tabelleImportErrorWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<Tabelle> tabelleImportReader(@Value("#{jobParameters['importTempFileName']}") String tempFileName) {
        return new ExcelReader<>("TabelleImportReader", SHEETNAME, Tabelle.class, tempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Tabelle> tabelleImportWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['mode']}") ImportMode mode) {
        // The user, company code and mode are typed objects taken straight from the job
        // parameters, so the launcher must put them there as those types.
        return new TabelleWriter("TabelleImportWriter", serviceProvider, user, buckr, mode);
    }

    @Bean
    @StepScope
    public ErrorWriter<Tabelle> tabelleImportErrorWriter(@Value("#{jobExecutionContext['errorTempFileName']}") String tempFileName) {
        // The error file name comes from the job execution context, not from the job parameters,
        // so it must be stored there before this step starts.
        return new ExcelWriter<>("TabelleImportError", SHEETNAME, Tabelle.class, tempFileName);
    }
}
