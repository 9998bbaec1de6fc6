/*
 * Imports type records, read as UnterTyp, from the "Typen" sheet of an Excel file using the same
 * three-step pattern. A job-scoped tasklet counts the rows and reports the total. A fault-tolerant
 * step imports one row per transaction. The shared clean-up step follows whatever the import
 * step's outcome. Step-scoped beans resolve the input file, error file and the user, company code
 * and mode parameters when the step starts.
 */
package de.ixnovo.Kai.server.batch.typen;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.UnterTyp;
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
public class TypImportJobConfiguration extends JobConfiguration {
    private static final String JOB = "TypImport";
    /**
     * This one name is used for counting, reading and writing errors, which keeps the total, the
     * processed rows and the error sheet consistent.
     */
    private static final String SHEETNAME = "Typen";

    @Bean
    public Job typImportJob(
            Step typImportPrepareStep,
            Step typImportStep,
            Step cleanUpImportStep) {
        // The clean-up step is reached only after the import step has run. Because of "*", it runs
        // whether that step completed or failed.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(typImportPrepareStep)
                .next(typImportStep)
                .on("*")
                .to(cleanUpImportStep)
                .end()
                .build();
    }


    @Bean
    @JobScope
    public Step typImportPrepareStep() {
        // Unlike the table job, this prepare step registers no step listener. The job listener is
        // still attached at the job level.
        return new StepBuilder("TypImportPrepareStep", jobRepository)
                .tasklet(new ImportJobPrepareTasklet(
                                kaiSSEPublisher,
                                "TYPEN",
                                jobParameters -> getTotalRecordCount(jobParameters.getString("importTempFileName"), Arrays.asList(SHEETNAME))),
                        kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step typImportStep(
            ItemReader<UnterTyp> typImportReader,
            ItemStreamWriter<UnterTyp> typImportWriter,
            ErrorWriter<UnterTyp> typImportErrorWriter) {
        // Each UnterTyp is read and written in a transaction of its own. ImportSkipPolicy decides
        // which failures are skipped, and the maximum skip limit never stops the step by count.
        return new StepBuilder("TypImportStep", jobRepository)
                .<UnterTyp, UnterTyp>chunk(1, kaiTransactionManager)
                .reader(typImportReader)
                .writer(typImportWriter)
                .faultTolerant().skipPolicy(new ImportSkipPolicy()).skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener(typImportErrorWriter))
                .stream(typImportErrorWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<UnterTyp> typImportReader(@Value("#{jobParameters['importTempFileName']}") String tempFileName) {
        // The file name is bound per step execution from importTempFileName, the same parameter
        // the prepare step counts from.
        return new ExcelReader<>("TypImportReader", SHEETNAME, UnterTyp.class, tempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamWriter<UnterTyp> typImportWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['mode']}") ImportMode mode) {
        // TypWriter gets the launching user, company code and import mode, all resolved from job
        // parameters at step scope.
        return new TypWriter("TypImportWriter", serviceProvider, user, buckr, mode);
    }

    @Bean
    @StepScope
    public ErrorWriter<UnterTyp> typImportErrorWriter(@Value("#{jobExecutionContext['errorTempFileName']}") String tempFileName) {
        // errorTempFileName is read from the job execution context. The import step needs it there
        // before it starts, or the error writer gets no usable file name.
        return new ExcelWriter<>("TypImportError", SHEETNAME, UnterTyp.class, tempFileName);
    }
}
