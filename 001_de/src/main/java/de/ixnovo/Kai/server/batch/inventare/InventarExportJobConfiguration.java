/*
 * Defines the Spring Batch job that exports the inventory records selected by user, buckr and
 * Suchkriterium into an Excel file. A prepare tasklet gets a count query over those three job
 * parameters. A chunk step then moves each record from a step-scoped reader to a step-scoped Excel
 * writer. A cleanup step follows. The writer also needs the "rubriken" parameter and a temp file
 * name taken from the job execution context.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;

import java.util.Arrays;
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

/** Spring Batch JOB zum Daten-Export */
@Configuration
public class InventarExportJobConfiguration extends JobConfiguration {
    /**
     * Name under which the job's instances and executions are kept in the JobRepository.
     */
    private static final String JOB = "InventarExport";

    @Bean
    public Job inventarExportJob(Step inventarExportPrepareStep, Step inventarExportStep, Step cleanUpExportStep) {
        // "*" matches every exit status of inventarExportStep, so cleanup runs whether the export
        // completed or failed; a prepare step that does not complete ends the job before export
        // and cleanup.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(inventarExportPrepareStep)
                .next(inventarExportStep)
                .on("*").to(cleanUpExportStep)
                .end()
                .build();
    }

    /**
     * 1. Step: Vorclearen der Counters, Ermittlung des Rohdatentotals
     *
     * @return step
     */
    @Bean
    @JobScope
    public Step inventarExportPrepareStep() {
        // The lambda reads the same user, buckr and Suchkriterium parameters as the reader, so the
        // counted total matches the records exported later; an absent key makes getParameter
        // return null and the getValue call fail.
        return new StepBuilder("InventarExportPrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(
                        kaiSSEPublisher,
                        jobParameters -> serviceProvider.getInventarService().getInventarCount(
                                (User) jobParameters.getParameter("user").getValue(),
                                (Buchungskreis) jobParameters.getParameter("buckr").getValue(),
                                (Suchkriterium) jobParameters.getParameter("suchkriterium").getValue()
                        )
                ), kaiTransactionManager)
                .build();
    }

    /**
     * 2. Step: Daten roh in einen Excel-Export kippen.
     *
     * @return step
     */
    @Bean
    @JobScope
    public Step inventarExportStep(
            ItemReader<Inventar> inventarReader,
            ItemWriter<Inventar> inventarWriter
    ) {
        // A commit interval of 1 writes and commits each Inventar in its own transaction, so
        // kaiChunkListener fires once per record; with no processor, items reach the writer
        // unchanged.
        return new StepBuilder("InventarExportStep", jobRepository)
                .<Inventar, Inventar>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(inventarReader)
                .writer(inventarWriter)
                .build();
    }

    /**
     * Step scope creates the reader when the step starts, which lets the SpEL expressions bind the
     * launch parameters; "order" is the one input the prepare step's count does not get.
     */
    @Bean
    @StepScope
    public ItemStreamReader<Inventar> inventarReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['suchkriterium']}") Suchkriterium suchkriterium,
            @Value("#{jobParameters['order']}") List<String> order
    ) {
        return new InventarPojoReader("InventarExportReader",
                serviceProvider,
                user,
                buckr,
                suchkriterium,
                order);
    }

    /**
     * The temp file name comes from the job execution context, not the parameters, so it must be
     * stored there before this step starts or null is bound.
     */
    @Bean
    @StepScope
    public ItemStreamWriter<Inventar> inventarWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['rubriken']}") String[] rubriken,
            @Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName)
            throws ServiceException {

        // rubriken must be non-null, as Arrays.asList rejects a null array; the list is only used
        // for the membership checks below.
        List<String> rubrikList = Arrays.asList(rubriken);

        // Only rubriken whose names appear in the parameter are kept, sorted ascending by
        // getRubrik; with existing rubriken A, B and C, a parameter [B, @GRUND, A] passes A then B
        // and true for the flag, and requested names with no rubrik are dropped.
        return new InventarExcelWriter("InventarExportWriter",
                serviceProvider,
                user,
                buckr,
                serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
                        .filter(r -> rubrikList.contains(r.getRubrik()))
                        .sorted((v1, v2) -> v1.getRubrik().compareTo(v2.getRubrik()))
                        .toList(),
                rubrikList.contains("@GRUND"),
                tempFileName);
    }
}
