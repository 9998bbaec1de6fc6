/*
 * Defines the Spring Batch job that reorganises Inventar records in three steps: a prepare tasklet
 * that receives a record count for the job's user, Buchungskreis and Suchkriterium; a chunk step
 * that reads the matching records and writes them back in REORG mode; and a cleanup tasklet.
 * Readers, writers and the error writer are step-scoped beans, so each run gets instances bound to
 * its own job parameters. Items that fail in the main step are passed through the skip listener to
 * an Excel error writer instead of stopping the job.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ErrorWriter;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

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
public class InventarReorgJobConfiguration extends JobConfiguration {
    /**
     * Prefix for the job name and for every step, reader and writer name built below, e.g.
     * "InventarReorg" + "Step" gives "InventarReorgStep".
     */
    private static final String JOB = "InventarReorg";

    @Bean
    public Job inventarReorgJob(
            final Step inventarReorgPrepareStep,
            final Step inventarReorgStep,
            final Step inventarReorgCleanUpStep) {
        // The on("*") transition sends the flow to the cleanup step whatever exit status the main
        // reorg step ends with, so cleanup also runs after a failed main step.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(inventarReorgPrepareStep)
                .next(inventarReorgStep)
                .on("*")
                .to(inventarReorgCleanUpStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step inventarReorgPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new InventarReorgJobPrepareTasklet(
                        serviceProvider,
                        kaiSSEPublisher,
                        (jobParameters) -> {
                            // Missing job parameters make getParameter return null, so this cast
                            // chain throws; the job must be launched with "user", "buckr" and
                            // "suchkriterium" set.
                            User user = (User) jobParameters.getParameter("user").getValue();
                            Buchungskreis buckr = (Buchungskreis) jobParameters
                                    .getParameter("buckr").getValue();
                            Suchkriterium suchkriterium = (Suchkriterium) jobParameters
                                    .getParameter("suchkriterium").getValue();

                            return serviceProvider.getInventarService()
                                    .getInventarCount(user, buckr, suchkriterium);
                        }),
                kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step inventarReorgStep(
            final ItemReader<Inventar> inventarReorgReader,
            final ItemWriter<Inventar> inventarReorgWriter,
            final ErrorWriter<Inventar> inventarReorgErrorWriter) {
        // A chunk size of 1 gives each Inventar its own transaction, so a skipped or failed item
        // does not roll back records already written.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Inventar, Inventar> chunk(1, kaiTransactionManager)
                .reader(inventarReorgReader)
                .writer(inventarReorgWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener(inventarReorgErrorWriter))
                .stream(inventarReorgErrorWriter)
                .build();
    }

    @Bean
    @JobScope
    public Step inventarReorgCleanUpStep() {
        return new StepBuilder(JOB + "CleanUpStep", jobRepository)
                .tasklet(new InventarReorgJobCleanupTasklet(serviceProvider),
                        kaiTransactionManager)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<Inventar> inventarReorgReader(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr,
            @Value("#{jobParameters['suchkriterium']}") final Suchkriterium suchkriterium,
            @Value("#{jobParameters['order']}") final List<String> order) {
        // The "order" parameter is passed straight to the reader alongside the same filter inputs
        // the prepare step counts with.
        return new InventarPojoReader(JOB + "Reader",
                serviceProvider, user, buckr, suchkriterium, order);
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Inventar> inventarReorgWriter(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr) throws ServiceException {
        return new InventarPojoWriter(JOB + "Writer",
                serviceProvider, user, buckr, ImportMode.REORG);
    }

    @Bean
    @StepScope
    public ErrorWriter<Inventar> inventarReorgErrorWriter(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr,
            @Value("#{jobExecutionContext['errorTempFileName']}") final String errorTempFileName) throws ServiceException {
        return new InventarExcelWriter(JOB + "Error", "Inventare",
                serviceProvider, user, buckr,
                serviceProvider.getRubrikService()
                        .getAllRubriken(user, buckr, true).stream()
                        .filter(r -> !r.isBewegung())
                        .toList(),
                true, errorTempFileName);
    }
}
