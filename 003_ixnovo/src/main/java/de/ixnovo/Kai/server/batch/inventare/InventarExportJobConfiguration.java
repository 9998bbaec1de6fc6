/*
 * Defines the InventarExport batch job. A prepare step runs ExportJobPrepareTasklet with the
 * inventory count for the search criteria. A chunk step then reads items with InventarPojoReader
 * and writes them with InventarExcelWriter. Whatever status the export step ends with, the job
 * continues to cleanUpExportStep. Steps are job-scoped and the reader and writer step-scoped, so
 * job parameters and the temp file name are bound for each run. The repository, transaction
 * manager, listeners, services and SSE publisher come from JobConfiguration.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;

import java.util.List;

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
public class InventarExportJobConfiguration extends JobConfiguration {
    /**
     * Used as the job name and as the prefix for step, reader and writer names.
     */
    private static final String JOB = "InventarExport";

    @Bean
    public Job inventarExportJob(Step inventarExportPrepareStep, Step inventarExportStep, Step cleanUpExportStep) {
        // on("*") matches every exit status of the export step, so cleanup follows both success
        // and failure of that step.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(inventarExportPrepareStep)
                .next(inventarExportStep)
                .on("*").to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step inventarExportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, jobParameters -> {
                    return serviceProvider.getInventarService().getInventarCount(
                            (User) jobParameters.getParameter("user").getValue(),
                            (Buchungskreis) jobParameters.getParameter("buckr").getValue(),
                            (Suchkriterium) jobParameters.getParameter("suchkriterium").getValue());
                }), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step inventarExportStep(ItemReader<Inventar> inventarReader, ItemWriter<Inventar> inventartWriter) {
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Inventar, Inventar>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(inventarReader)
                .writer(inventartWriter)
                .build();
    }

    /**
     * Step scope lets the job parameters, including the sort order list, be injected when the step
     * starts.
     */
    @Bean
    @StepScope
    public ItemStreamReader<Inventar> inventarReader(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['buckr']}") Buchungskreis buckr, @Value("#{jobParameters['suchkriterium']}") Suchkriterium suchkriterium, @Value("#{jobParameters['order']}") List<String> order) {
        return new InventarPojoReader(JOB + "Reader", serviceProvider, user, buckr, suchkriterium, order);
    }

    /**
     * The rubriken array selects which free-field columns are exported. The temp file name is
     * taken from the job execution context, so it must be stored there before this step begins.
     */
    @Bean
    @StepScope
    public ItemStreamWriter<Inventar> inventartWriter(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['buckr']}") Buchungskreis buckr, @Value("#{jobParameters['rubriken']}") String[] rubriken, @Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName) {
        return new InventarExcelWriter(JOB + "Writer", "Inventare", serviceProvider, user, buckr, rubriken, tempFileName);
    }
}
