/*
 * Defines a Spring Batch job that writes the rubriken returned by getAllRubriken for the user and
 * Buchungskreis from the job parameters into an Excel file. The prepare step computes a record
 * count through the rubrik service. The export step reads and writes the rubriken one at a time.
 * The cleanUpExportStep bean runs after it. The output file name comes from the job execution
 * context, not from the job parameters.
 */
package de.ixnovo.Kai.server.batch.rubriken;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;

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
public class RubrikExportJobConfiguration extends JobConfiguration {

    /**
     * Serves as the job name and as the prefix of the step names, e.g. "RubrikExport" + "Step"
     * gives "RubrikExportStep".
     */
    private static final String JOB = "RubrikExport";

    /**
     * Several Step beans exist, so Spring matches these parameters to beans by name, and renaming
     * one changes which step is wired in. on("*") matches every exit status of the export step, so
     * cleanup follows both completion and failure.
     */
    @Bean
    public Job rubrikExportJob(
            Step rubrikExportPrepareStep,
            Step rubrikExportStep,
            Step cleanUpExportStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(rubrikExportPrepareStep)
                .next(rubrikExportStep).on("*").to(cleanUpExportStep)
                .end()
                .build();
    }

    /**
     * The count function casts the "user" and "buckr" job parameters, so they must hold a User and
     * a Buchungskreis.
     */
    @Bean
    @JobScope
    public Step rubrikExportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(
                        kaiSSEPublisher,
                        jobParameters -> serviceProvider.getRubrikService().getRubrikCount(
                                (User) jobParameters.getParameter("user").getValue(),
                                (Buchungskreis) jobParameters.getParameter("buckr").getValue()
                        )), kaiTransactionManager)
                        .build();
    }

    /**
     * Chunk size 1 commits each Rubrik in its own transaction.
     */
    @Bean
    @JobScope
    public Step rubrikExportStep(
            ItemReader<Rubrik> rubrikExportReader,
            ItemWriter<Rubrik> rubrikExportWriter) {
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Rubrik, Rubrik>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(rubrikExportReader)
                .writer(rubrikExportWriter)
                .build();
    }

    /**
     * Step scope lets the job parameters be bound when the step starts. The supplier turns the
     * returned list into the reader's iterator.
     */
    @Bean
    @StepScope
    public ItemStreamReader<Rubrik> rubrikExportReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr) {
        return new PojoReader<>("RubrikExportReader", serviceProvider, user, buckr,
                () -> serviceProvider.getRubrikService()
                        .getAllRubriken(user, buckr, false)
                        .stream()
                        .iterator()
        );
    }

    /**
     * Read from the job execution context, so the name has to be stored there before this step
     * starts.
     */
    @Bean
    @StepScope
    public ItemStreamWriter<Rubrik> rubrikExportWriter(
            @Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName) {
        return new ExcelWriter<>("RubrikExportWriter", Rubrik.class, tempFileName);
    }
}
