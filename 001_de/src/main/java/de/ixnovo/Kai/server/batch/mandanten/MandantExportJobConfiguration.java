/*
 * Assembles the MandantExport job. A prepare step counts the records. Mandant records and then
 * Buchungskreis records are exported one per chunk, with both writers using the same
 * exportTempFileName context entry. A cleanup step follows. The svid job parameter narrows the
 * export to one Mandant and its Buchungskreise. Both readers pull sorted lists from the Mandant
 * service in ADMIN mode.
 */
package de.ixnovo.Kai.server.batch.mandanten;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.shared.comparator.BuckrComparator;
import de.ixnovo.Kai.shared.comparator.MandantComparator;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.FlowBuilder;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.job.flow.Flow;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Definition des BatchJob zum Export der Mandanten.
 *
 */
@Configuration
public class MandantExportJobConfiguration extends JobConfiguration {
    private static final String JOB = "MandantExport";

    @Bean
    public Job mandantExportJob(Step mandantExportPrepareStep, Step mandantExportStep, Step buckrExportStep, Step cleanUpExportStep) {
        final Flow flow = new FlowBuilder<Flow>("MandantExportFlow")
                .start(mandantExportPrepareStep)
                .next(mandantExportStep)
                .next(buckrExportStep)
                .build();

        // The "*" pattern matches every exit status of the flow, so cleanUpExportStep runs after
        // both success and failure.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(flow)
                .on("*").to(cleanUpExportStep)
                .end().build();
    }

    // Der Prepare-Tasklet ermittelt die Anzahl der zu schreibenden Records
    @Bean
    @JobScope
    public Step mandantExportPrepareStep(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['svid']}") Long[] svid) throws ServiceException {
        // Resolved once when the job-scoped step is built; a null Mandant is passed on to
        // getMandantCount. The lambda ignores its job parameters and reuses this user and Mandant.
        Mandant mandant = (svid == null || svid.length < 1) ? null : serviceProvider.getMandantenService().getMandantById(user, svid[0]);
        return new StepBuilder("MandantExportPrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, (jobParameters) ->
                        serviceProvider.getMandantenService().getMandantCount(user, mandant)),
                        kaiTransactionManager)
                .build();
    }

    // exportiert die Mandanten
    @Bean
    @JobScope
    public Step mandantExportStep(ItemReader<Mandant> mandantExportReader, ItemWriter<Mandant> mandantExportWriter) {
        // A chunk size of 1 commits and reports each record on its own.
        return new StepBuilder("MandantExportStep", jobRepository)
                .<Mandant, Mandant>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(mandantExportReader)
                .writer(mandantExportWriter)
                .build();
    }

    @Bean
    @JobScope
    public Step buckrExportStep(ItemReader<Buchungskreis> buckrExportReader, ItemWriter<Buchungskreis> buckrExportWriter) {
        return new StepBuilder("MandantExportStep", jobRepository)
                .<Buchungskreis, Buchungskreis>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(buckrExportReader)
                .writer(buckrExportWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<Mandant> mandantExportReader(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['svid']}") Long[] svid) {
        return new PojoReader<>("MandantExportMandantReader", serviceProvider, user, null, () -> {
            // Keeps every Mandant when svid is missing, empty or 0; otherwise it keeps only the
            // one whose id equals svid[0]. For example, svid [7] keeps id 7 alone.
            return serviceProvider.getMandantenService().getAllMandanten(user, ManBuckrMode.ADMIN).stream()
                .filter(m -> (svid == null || svid.length == 0) || svid[0] == 0L || m.getId().equals(svid[0]))
                .sorted(MandantComparator.getInstance())
                .iterator();
        });
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Mandant> mandantExportWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName) {
        return new MandantWriter("MandantExportMandantWriter", tempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamReader<Buchungskreis> buckrExportReader(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['svid']}") Long[] svid) throws ServiceException {
        // Uses the same svid rule as the Mandant reader. The chosen Mandant's key, not its id,
        // then selects the Buchungskreise, and a null Mandant keeps them all.
        final Mandant mandant = svid == null || svid.length == 0 || svid[0] == 0 ? null : serviceProvider.getMandantenService().getMandantById(user, svid[0]);

        return new PojoReader<>("MandantExportBuckrReader", serviceProvider, user, null, () -> {
            return serviceProvider.getMandantenService().getAllBuchungskreise(user, ManBuckrMode.ADMIN).stream()
                .filter(bk -> mandant == null || mandant.getMandant().equals(bk.getMandant()))
                .sorted(BuckrComparator.getInstance())
                .iterator();
        });
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Buchungskreis> buckrExportWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName) {
        return new BuckrWriter("MandantExportBuckrWriter", tempFileName);
    }
}
