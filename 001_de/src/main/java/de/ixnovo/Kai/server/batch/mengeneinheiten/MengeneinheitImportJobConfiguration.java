/*
 * Defines the Spring Batch job that imports MengenEinheit records from the Excel file named by the
 * importTempFileName job parameter. A prepare tasklet counts the records in that file. A
 * fault-tolerant chunk step then reads rows with an ExcelReader and stores them through
 * MengeneinheitWriter according to the import mode, and a cleanup step runs last. Rows that fail
 * are skipped under ImportSkipPolicy and handed by ImportSkipListener to an error ExcelWriter,
 * whose file name comes from the job execution context.
 */
package de.ixnovo.Kai.server.batch.mengeneinheiten;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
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
public class MengeneinheitImportJobConfiguration extends JobConfiguration {
    private static final String JOB = "MengeneinheitImport";

    @Bean
    public Job mengeneinheitImportJob(Step mengeneinheitImportPrepareStep,
                                      Step mengeneinheitImportStep,
                                      Step cleanUpImportStep
    ) {
        // Any exit status of the import step leads to cleanUpImportStep, so cleanup also runs
        // after a failed import step.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(mengeneinheitImportPrepareStep)
                .next(mengeneinheitImportStep)
                .on("*")
                .to(cleanUpImportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step mengeneinheitImportPrepareStep() {
        // The total is counted in the uploaded file itself by getTotalRecordCount with the
        // MengenEinheit class, and the tasklet gets it together with the key MENGENEINHEITEN.
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .listener(kaiJobListener)
                .tasklet(new ImportJobPrepareTasklet(
                                kaiSSEPublisher,
                                "MENGENEINHEITEN",
                                params -> getTotalRecordCount(params.getString("importTempFileName"), MengenEinheit.class)
                        ), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step mengeneinheitImportStep(ItemReader<MengenEinheit> mengeneinheitImportReader,
                                        ItemWriter<MengenEinheit> mengeneinheitImportWriter,
                                        ErrorWriter<MengenEinheit> mengeneinheitImportErrorWriter
    ) {
        // With chunk size 1 each row is committed alone, so a failure rolls back only that row's
        // transaction. ImportSkipPolicy decides whether the failure is skipped. The error writer
        // is registered with stream() because only the skip listener uses it; without that the
        // step would not open, update or close it.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<MengenEinheit, MengenEinheit>chunk(1, kaiTransactionManager)
                .reader(mengeneinheitImportReader)
                .writer(mengeneinheitImportWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener(mengeneinheitImportErrorWriter))
                .stream(mengeneinheitImportErrorWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<MengenEinheit> mengeneinheitImportReader(
            @Value("#{jobParameters['importTempFileName']}") String tempFileName
    ) {
        return new ExcelReader<>(JOB + "Reader", MengenEinheit.class, tempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamWriter<MengenEinheit> mengeneinheitImportWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['mode']}") ImportMode mode
    ) {
        // The writer gets user, buckr and the ImportMode from the job parameters.
        // MengeneinheitWriter decides how the mode changes what is stored.
        return new MengeneinheitWriter(JOB + "Writer", serviceProvider, user, buckr, mode);
    }

    @Bean
    @StepScope
    public ErrorWriter<MengenEinheit> mengeneinheitImportErrorWriter(
            @Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName
    ) {
        // errorTempFileName must already be in the job execution context when the import step
        // starts, because this step-scoped bean is built at that point.
        return new ExcelWriter<>(JOB + "Error", MengenEinheit.class, errorTempFileName);
    }
}
