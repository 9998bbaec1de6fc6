/*
 * Builds the export job for the field definitions of one table, chosen by the first svid job
 * parameter. A prepare step counts the definitions. The main step reads them one at a time and
 * writes them to the temp file named in the job execution context. A clean-up step follows. The
 * table is looked up again in each scoped bean, because each bean is created on its own when its
 * scope starts and none of them shares state with another.
 */
package de.ixnovo.Kai.server.batch.anltab;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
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

/**
 * JobConfiguration für den Export
 *
 */
@SuppressWarnings("unchecked")
@Configuration
public class AnlTabExportJobConfiguration extends JobConfiguration {
    /**
     * Prefix for the job name and for every step and component name built here.
     */
    private static final String JOB = "AnlTabExport";

    @Bean
    public Job anlTabExportJob(
            Step anlTabExportPrepareStep,
            Step anlTabExportStep,
            Step cleanUpExportStep) {
        // on("*") matches every exit status of the main step, failure included, so the clean-up
        // step runs after it in all cases.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(anlTabExportPrepareStep)
                .next(anlTabExportStep).on("*").to(cleanUpExportStep)
                .end()
                .build();
    }

    /**
     * Job-scoped so that the user and svid job parameters can be injected; svid must hold at least
     * one element, because only svid[0] is used.
     */
    @Bean
    @JobScope
    public Step anlTabExportPrepareStep(
            @Value("#{jobParameters['user']}")
                    User user,
            @Value("#{jobParameters['svid']}")
                    Long[] svid
    ) throws ServiceException {
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, svid[0]);

        // The counting lambda reads user and buckr from the job parameters when it runs and calls
        // the same query with the same arguments as the reader, so the total it reports matches
        // what the reader iterates.
        return new StepBuilder(JOB + "PrepareStep", jobRepository).tasklet(
                new ExportJobPrepareTasklet(
                        kaiSSEPublisher,
                        jobParameters -> serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs((User) jobParameters.getParameter("user").getValue(), (Buchungskreis) jobParameters.getParameter("buckr").getValue(), anlTab, "//feld", true).size()),
                kaiTransactionManager).build();
    }

    @Bean
    @JobScope
    public Step anlTabExportStep(
            ItemReader<AnlTabFeldDef> anlTabExportReader,
            ItemWriter<AnlTabFeldDef> anlTabExportWriter) {
        // Chunk size 1 commits each definition in its own transaction, so the chunk listener is
        // called once per item.
        return new StepBuilder(JOB + "Step", jobRepository).<AnlTabFeldDef, AnlTabFeldDef>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(anlTabExportReader).writer(anlTabExportWriter)
                .build();
    }

    /**
     * Step-scoped so that the parameters are bound per run; the supplier wraps the same query as
     * the prepare count, and the reader gets its iterator from that list.
     */
    @Bean
    @StepScope
    public ItemStreamReader<AnlTabFeldDef> anlTabExportReader(
            @Value("#{jobParameters['user']}")
                    User user,
            @Value("#{jobParameters['buckr']}")
                    Buchungskreis buckr,
            @Value("#{jobParameters['svid']}")
                    Long[] svid
    ) throws ServiceException {
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, svid[0]);
        return new PojoReader<>(
                JOB + "Reader",
                serviceProvider,
                user,
                buckr,
                () -> serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld", true).stream().iterator()
        );
    }

    /**
     * The temp file name is read from the job execution context, not from the job parameters, so
     * it must be stored there before this step starts.
     */
    @Bean
    @StepScope
    public ItemStreamWriter<AnlTabFeldDef> anlTabExportWriter(
            @Value("#{jobParameters['user']}")
                    User user,
            @Value("#{jobParameters['svid']}")
                    Long[] svid,
            @Value("#{jobExecutionContext['exportTempFileName']}")
                    String tempFileName
    ) throws ServiceException {
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, svid[0]);
        return new AnlTabExcelWriter(JOB + "Writer", tempFileName, anlTab);
    }
}
