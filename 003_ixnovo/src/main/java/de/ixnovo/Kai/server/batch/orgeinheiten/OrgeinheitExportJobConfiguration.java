/*
 * Configures the org-unit Excel export job. A prepare step gets a count from the org-unit service,
 * and a chunk step then reads org units and Bereiche as Bereich items and writes them one by one
 * to an Excel temp file. A cleanup step always follows. The reader and writer are step-scoped, so
 * they are built per execution from that job's parameters and execution context.
 */
package de.ixnovo.Kai.server.batch.orgeinheiten;

import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.shared.comparator.BereichComparator;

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
public class OrgeinheitExportJobConfiguration extends JobConfiguration {
    private static final String JOB = "OrgeinheitExport";

    @Bean
    public Job orgeinheitExportJob(
            Step orgeinheitExportPrepareStep,
            Step orgeinheitExportStep,
            Step cleanUpExportStep
    ) {
        // The "*" transition matches every exit status of the export step, so cleanup runs even
        // when the export fails. It does not depend on the outcome of the prepare step.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(orgeinheitExportPrepareStep)
                .next(orgeinheitExportStep)
                .on("*")
                .to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step orgeinheitExportPrepareStep() {
        return new StepBuilder("OrgeinheitExportPrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(
                        kaiSSEPublisher,
                        jobParameters -> {
                            // The count covers only org units for the user and Buchungskreis,
                            // though the reader also returns Bereiche.
                            return serviceProvider.getOrgEinheitService().getOrgeinheitCount(
                                    (User) jobParameters.getParameter("user").getValue(),
                                    (Buchungskreis) jobParameters.getParameter("buckr").getValue());
                        }),
                kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step orgeinheitExportStep(ItemReader<Bereich> orgeinheitReader, ItemWriter<Bereich> orgeinheitWriter) {
        return new StepBuilder("OrgeinheitExportStep", jobRepository)
                .<Bereich, Bereich>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(orgeinheitReader)
                .writer(orgeinheitWriter)
                .build();
    }

    /**
     * Step scope lets the #{jobParameters[...]} expressions resolve when the step starts, so each
     * run sees its own user and Buchungskreis.
     */
    @Bean
    @StepScope
    public ItemStreamReader<Bereich> orgeinheitReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr) {
        return new PojoReader<>(
                "OrgeinheitExportReader",
                serviceProvider,
                user,
                buckr,
                () -> {
                    // Each org unit is wrapped as a Bereich so both sources share one item type.
                    // Both service lists load in full when this supplier runs.
                    Stream<Bereich> streamS1 = serviceProvider.getOrgEinheitService().getAllOrgeinheiten(user, buckr, false).stream().map(oe -> new Bereich(oe));
                    Stream<Bereich> streamS2 = serviceProvider.getOrgEinheitService().getAllBereiche(user, buckr, false).stream();
                    // sorted() is stateful, so the merged list is fully ordered by
                    // BereichComparator before the first item is read; org units and Bereiche are
                    // interleaved by that order, not grouped by source.
                    return Stream.concat(streamS1, streamS2).sorted(BereichComparator.getInstance()).iterator();
                });
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Bereich> orgeinheitWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName) {
        // The file name is bound from the job execution context, so it must be set before this
        // step begins.
        return new ExcelWriter<>("OrgeinheitExportWriter", "OrgEinheiten", Bereich.class, tempFileName);
    }
}
