/*
 * Defines the Spring Batch job that exports ignored new entries (Neuerfassungen) of one inventory
 * (AbiStamm) to an Excel file. The prepare tasklet counts these entries for the inventory named by
 * the first "svid" job parameter. The main step reads InventarTmp items, converts them to Inventar
 * with IgnNeuPojoProcessor, and writes them through InventarExcelWriter into the temp file named
 * in the job execution context. The shared cleanUpExportStep runs after the main step for any exit
 * status.
 */
package de.ixnovo.Kai.server.batch.inventuren;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarTmp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.inventare.InventarExcelWriter;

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
public class IgnNeuExportJobConfiguration extends JobConfiguration {
    /**
     * Used as the job name and as the prefix of each step, reader and writer name.
     */
    private static final String JOB = "IgnNeuExport";

    @Bean
    public Job ignNeuExportJob(
            final Step ignNeuExportPrepareStep,
            final Step ignNeuExportStep,
            final Step cleanUpExportStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(ignNeuExportPrepareStep)
                .next(ignNeuExportStep)
                .on("*")
                .to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step ignNeuExportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, (jobParameters) -> {
                            User user = (User) jobParameters.getParameter("user").getValue();
                            // Here "svid" is cast to Long[], while the reader bean binds the same
                            // parameter as String[]. Only element 0 is used, and an empty array
                            // throws an index exception.
                            Long[] svid = (Long[]) jobParameters.getParameter("svid").getValue();
                            AbiStamm abiStamm = serviceProvider.getInventurService()
                                    .getInventurById(user, svid[0]);
                            return serviceProvider.getInventurService()
                                    .getIgnorierteNeuerfassungenCount(user, abiStamm);
                        }),
                kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step ignNeuExportStep(final ItemReader<InventarTmp> ignNeuReader,
                                 final ItemWriter<Inventar> ignNeuWriter) {
        // The step is not fault tolerant, so any exception while reading, processing or writing
        // one item fails the step; the transition in the job still leads to cleanup.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<InventarTmp, Inventar>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(ignNeuReader)
                .processor(new IgnNeuPojoProcessor())
                .writer(ignNeuWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<InventarTmp> ignNeuReader(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr,
            @Value("#{jobParameters['svid']}") final String[] svid) {
        try {
            // Long.valueOf throws NumberFormatException if the first svid entry is not numeric.
            AbiStamm abiStamm = serviceProvider.getInventurService()
                    .getInventurById(user, Long.valueOf(svid[0]));
            return new IgnNeuPojoReader(JOB + "Reader",
                    serviceProvider, user, buckr, abiStamm);
        } catch (ServiceException e) {
            // ServiceException is checked, so it is wrapped so that creating the step-scoped
            // reader fails with the original cause attached.
            throw new RuntimeException(e);
        }
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Inventar> ignNeuWriter(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr,
            @Value("#{jobExecutionContext['exportTempFileName']}") final String tempFileName)
            throws ServiceException {
        // Unlike the reorg error writer, no Rubrik list is given here (null).
        return new InventarExcelWriter(JOB + "Writer", "Inventare",
                serviceProvider, user, buckr, null, true, tempFileName);
    }
}
