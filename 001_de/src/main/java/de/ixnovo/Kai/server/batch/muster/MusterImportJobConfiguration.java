/*
 * Defines the Spring Batch job that imports Muster records, held as Inventar objects, from an
 * Excel file. A prepare tasklet counts the rows of the Muster sheet in the uploaded file. A
 * fault-tolerant chunk step then reads with MusterExcelReader and stores with MusterPojoWriter
 * according to the import mode, and cleanUpImportStep runs after that step on any exit status.
 * Rows that fail are skipped under ImportSkipPolicy and written by ImportSkipListener to an error
 * file built by MusterExcelWriter.
 */
package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ErrorWriter;
import de.ixnovo.Kai.server.batch.ImportJobPrepareTasklet;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MusterImportJobConfiguration extends JobConfiguration {
    private static final String JOB = "MusterImport";

    @Bean
    public Job musterImportJob(Step musterImportPrepareStep,
                                      Step musterImportStep,
                                      Step cleanUpImportStep
    ) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(musterImportPrepareStep)
                .next(musterImportStep)
                .on("*")
                .to(cleanUpImportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step musterImportPrepareStep() {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ImportJobPrepareTasklet(
                                kaiSSEPublisher,
                                "MUSTER",
                                params -> getTotalRecordCount(params.getString("importTempFileName"), List.of("Muster"))
                        ), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step musterImportStep(ItemReader<Inventar> musterImportReader,
                                        ItemStreamWriter<Inventar> musterImportWriter,
                                        ErrorWriter<Inventar> musterErrorWriter
    ) {
        // Each row is its own chunk and transaction, so a failing row is skipped alone when
        // ImportSkipPolicy allows it. stream() registers the error writer with the step so it is
        // opened, updated and closed; otherwise only the skip listener would use it.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Inventar, Inventar>chunk(1, kaiTransactionManager)
                .reader(musterImportReader)
                .writer(musterImportWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener(musterErrorWriter))
                .stream(musterErrorWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<Inventar> musterImportReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['importTempFileName']}") String importTempFileName
    ) {
        // The reader needs user and buckr as well as the file name, unlike the plain ExcelReader
        // in the Mengeneinheit import.
        return new MusterExcelReader(JOB + "Reader", serviceProvider, user, buckr, importTempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Inventar> musterImportWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['mode']}") ImportMode mode
    ) throws ServiceException {
        // The ImportMode from the job parameters goes to MusterPojoWriter, which decides how the
        // mode applies.
        return new MusterPojoWriter(JOB + "Writer", serviceProvider, user, buckr, mode);
    }

    @Bean
    @StepScope
    public ErrorWriter<Inventar> musterErrorWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName
    ) throws ServiceException {
        // The error file gets every Rubrik whose isBewegung is false, in service order, and
        // withGrund is fixed to true, whatever rubriken were chosen elsewhere. errorTempFileName
        // must already be in the job execution context when the step starts.
        return new MusterExcelWriter(
                JOB + "Error",
                serviceProvider,
                user,
                buckr,
                serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
                        .filter(r -> !r.isBewegung())
                        .toList(),
                true,
                errorTempFileName
        );
    }
}
