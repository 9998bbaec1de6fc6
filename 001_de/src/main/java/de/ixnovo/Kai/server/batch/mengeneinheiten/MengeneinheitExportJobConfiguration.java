/*
 * Defines the Spring Batch job that exports the MengenEinheit records of one user and
 * Buchungskreis to an Excel file. A prepare tasklet runs first with a counting function. A chunk
 * step then reads the records through a PojoReader and writes them with an ExcelWriter, and a
 * cleanup step runs last. The reader and writer are step-scoped, so each step execution builds
 * them from the user and buckr job parameters and from the exportTempFileName in the job execution
 * context.
 */
package de.ixnovo.Kai.server.batch.mengeneinheiten;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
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
public class MengeneinheitExportJobConfiguration extends JobConfiguration {

    private static final String JOB = "MengeneinheitExport";

    @Bean
    public Job mengeneinheitExportJob(Step mengeneinheitExportPrepareStep,
                                      Step mengeneinheitExportStep,
                                      Step cleanUpExportStep
    ) {
        // The on("*") transition matches every exit status of the export step, so
        // cleanUpExportStep runs whether that step completes or fails. cleanUpExportStep is
        // injected by bean name and is also used by the print job.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(mengeneinheitExportPrepareStep)
                .next(mengeneinheitExportStep)
                .on("*")
                .to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step mengeneinheitExportPrepareStep() {
        // The lambda reads the user and buckr job parameters and asks the MengenEinheit service
        // for a count, which goes to ExportJobPrepareTasklet. It casts the raw parameter values,
        // so both parameters must hold a User and a Buchungskreis.
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(
                                kaiSSEPublisher,
                                params -> serviceProvider.getMengenEinheitService().getMengenEinheitCount(
                                        (User) params.getParameter("user").getValue(),
                                        (Buchungskreis) params.getParameter("buckr").getValue())

                        ), kaiTransactionManager
                )
                .build();
    }

    @Bean
    @JobScope
    public Step mengeneinheitExportStep(ItemReader<MengenEinheit> mengeneinheitExportReader,
                                        ItemWriter<MengenEinheit> mengeneinheitExportWriter
    ) {
        // A commit interval of 1 reads, writes and commits each record in its own transaction.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<MengenEinheit, MengenEinheit>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(mengeneinheitExportReader)
                .writer(mengeneinheitExportWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<MengenEinheit> mengeneinheitExportReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr

    ) {
        // Each call of the supplier loads all Mengeneinheiten for user and buckr at once through
        // getAllMengeneinheiten, with false as its third argument, and gives PojoReader an
        // iterator over that whole list.
        return new PojoReader<>(
                JOB + "Reader",
                serviceProvider,
                user,
                buckr,
                () -> serviceProvider.getMengenEinheitService()
                        .getAllMengeneinheiten(user, buckr, false)
                        .stream()
                        .iterator()
        );
    }

    @Bean
    @StepScope
    public ItemStreamWriter<MengenEinheit> mengeneinheitExportWriter(
            @Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName
    ) {
        // The temp file name is late-bound from the job execution context when this step-scoped
        // bean is created, so an earlier step of the job must have stored exportTempFileName
        // there.
        return new ExcelWriter<>(JOB + "Writer", MengenEinheit.class, tempFileName);
    }

}
