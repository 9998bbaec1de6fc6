/*
 * Defines a Spring Batch job that exports Standorte of all three levels as one sorted list of
 * Standort3 into an Excel file. The prepare step gets a count from getStandorteCount. The export
 * step reads the merged items one at a time and hands them to an ExcelWriter whose file name comes
 * from the job execution context. The cleanUpExportStep bean runs afterwards regardless of the
 * export step's outcome.
 */
package de.ixnovo.Kai.server.batch.standorte;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.shared.comparator.Standort3Comparator;

import java.util.stream.Stream;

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
public class StandortExportJobConfiguration extends JobConfiguration {

    /**
     * Job name and step name prefix, e.g. "StandortExportStep".
     */
    private static final String JOB = "StandortExport";

    /**
     * Step parameters are matched to beans by name because several Step beans exist. on("*")
     * routes every exit status of the export step to cleanup.
     */
    @Bean
    public Job standortExportJob(
            Step standortExportPrepareStep,
            Step standortExportStep,
            Step cleanUpExportStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(standortExportPrepareStep)
                .next(standortExportStep).on("*").to(cleanUpExportStep)
                .end()
                .build();
    }

    /**
     * The "user" and "buckr" job parameters are cast to User and Buchungskreis, so they must hold
     * those types.
     */
    @Bean
    @JobScope
    public Step standortExportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(
                        kaiSSEPublisher,
                        jobParameters -> serviceProvider.getStandortService().getStandorteCount(
                                (User) jobParameters.getParameter("user").getValue(),
                                (Buchungskreis) jobParameters.getParameter("buckr").getValue()
                        )), kaiTransactionManager)
                        .build();
    }

    /**
     * Chunk size 1 commits every Standort3 in its own transaction.
     */
    @Bean
    @JobScope
    public Step standortExportStep(
            ItemReader<Standort3> standortExportReader,
            ItemWriter<Standort3> standortExportWriter) {
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Standort3, Standort3>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(standortExportReader)
                .writer(standortExportWriter)
                .build();
    }

    /**
     * The supplier converts level 1 and level 2 Standorte to Standort3 with the Standort3
     * constructor so that all three levels share one type. For example, lists of 2, 3 and 5
     * entries give an iterator over 10 items. sorted() has to consume the whole concatenated
     * stream before the first item is returned, so all Standorte are held in memory.
     */
    @Bean
    @StepScope
    public ItemStreamReader<Standort3> standortExportReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr) {
        return new PojoReader<>("StandortExportReader", serviceProvider, user, buckr, () -> {
            // make one big stream
            Stream<Standort3> streamS1 = serviceProvider.getStandortService()
                    .getAllStandorte1(user, buckr, false).stream().map(Standort3::new);
            Stream<Standort3> streamS2 = serviceProvider.getStandortService()
                    .getAllStandorte2(user, buckr, false).stream().map(Standort3::new);
            Stream<Standort3> streamS3 = serviceProvider.getStandortService()
                    .getAllStandorte3(user, buckr, false).stream();

            // The output order is that of Standort3Comparator, not the order of the three lists.
            return Stream.concat(Stream.concat(streamS1, streamS2), streamS3)
                    .sorted(Standort3Comparator.getInstance())
                    .iterator();
        });
    }

    /**
     * The file name has to be stored in the job execution context before this step starts.
     */
    @Bean
    @StepScope
    public ItemStreamWriter<Standort3> standortExportWriter(
            @Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName) {
        return new ExcelWriter<>("StandortExportWriter", Standort3.class, tempFileName);
    }
}
