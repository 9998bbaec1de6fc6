/*
 * Defines the Spring Batch job that imports FreifeldDef rows from an Excel file. A prepare tasklet
 * counts the rows in the file named by importTempFileName. The import step reads each row and
 * passes it to FreifelddefWriter with the job's user, buckr and ImportMode, and a cleanup step
 * follows. Rows skipped under ImportSkipPolicy go through ImportSkipListener into an error Excel
 * file, whose name comes from the job execution context.
 */
package de.ixnovo.Kai.server.batch.freifelddefs;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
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
public class FreifelddefImportJobConfiguration extends JobConfiguration {
    private static final String JOB = "FreifelddefImport";

    @Bean
    public Job freifelddefImportJob(Step freifelddefImportPrepareStep, Step freifelddefImportStep, Step cleanUpImportStep) {
        // cleanUpImportStep follows the import step on any exit status, so cleanup also runs after
        // a failed import.
        return new JobBuilder(JOB, jobRepository).listener(kaiJobListener).start(freifelddefImportPrepareStep).next(freifelddefImportStep).on("*").to(cleanUpImportStep).end().build();
    }

    @Bean
    @JobScope
    public Step freifelddefImportPrepareStep() {
        // The row count comes from the import file itself through getTotalRecordCount, not from
        // stored records.
        return new StepBuilder(JOB + "PrepareStep", jobRepository).listener(kaiJobListener).tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, "FREIFELDDEF", (jobParameters) -> getTotalRecordCount(jobParameters.getString("importTempFileName"), FreifeldDef.class)), kaiTransactionManager).build();
    }

    @JobScope
    @Bean
    public Step freifelddefImportStep(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['buckr']}") Buchungskreis buckr, @Value("#{jobParameters['mode']}") ImportMode mode, ItemReader<FreifeldDef> freifelddefImportReader, ItemWriter<FreifeldDef> freifelddefImportWriter, ErrorWriter<FreifeldDef> freifelddefImportErrorWriter) {
        // Each row is its own chunk, as in the other imports: the Old-Kai writes are not rolled
        // back, so a failing row must not take rows already written with it into the skip scan.
        return new StepBuilder(JOB + "Step", jobRepository).<FreifeldDef, FreifeldDef>chunk(1, kaiTransactionManager).reader(freifelddefImportReader).writer(freifelddefImportWriter)
                .listener(new FreifelddefImportWriteListener(serviceProvider, user, buckr, mode))
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener(freifelddefImportErrorWriter))
                .stream(freifelddefImportErrorWriter)
                .build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<FreifeldDef> freifelddefImportReader(@Value("#{jobParameters['importTempFileName']}") String tempFileName) {
        // @StepScope delays creation until the step runs, so the file name is bound for each
        // execution.
        return new ExcelReader<>(JOB + "Reader", FreifeldDef.class, tempFileName);
    }

    @StepScope
    @Bean
    public ItemStreamWriter<FreifeldDef> freifelddefImportWriter(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['buckr']}") Buchungskreis buckr, @Value("#{jobParameters['mode']}") ImportMode mode) {
        // The writer receives the same user, buckr and mode as the write listener in the step
        // definition.
        return new FreifelddefWriter(JOB + "Writer", serviceProvider, user, buckr, mode);
    }

    @StepScope
    @Bean
    public ErrorWriter<FreifeldDef> freifelddefImportErrorWriter(@Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName) {
        // The error file name is taken from the job execution context, not from the job
        // parameters, and rejected rows are written with FreifeldDef as the row type.
        return new ExcelWriter<>(JOB + "Error", FreifeldDef.class, errorTempFileName);
    }
}
