/*
 * Defines the Spring Batch job that exports Muster records, held as Inventar objects, to Excel. A
 * prepare tasklet counts matching records using the user, buckr and suchkriterium job parameters.
 * A chunk step then reads through MusterPojoReader and writes through MusterExcelWriter, and a
 * cleanup step runs after the export step whatever its outcome. The writer's columns depend on the
 * rubriken job parameter, and the output file name comes from the job execution context.
 */
package de.ixnovo.Kai.server.batch.muster;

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

@Configuration
public class MusterExportJobConfiguration extends JobConfiguration {

    private static final String JOB = "MusterExport";

    @Bean
    public Job musterExportJob(Step musterExportPrepareStep,
                               Step musterExportStep,
                               Step cleanUpExportStep
    ) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(musterExportPrepareStep)
                .next(musterExportStep)
                .on("*")
                .to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step musterExportPrepareStep() {
        // The count uses the same user, buckr and suchkriterium job parameters that musterReader
        // receives. The raw parameter values are cast, so each parameter must hold that type.
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(
                                kaiSSEPublisher,
                                params -> serviceProvider.getInventarService().getInventarCount(
                                        (User) params.getParameter("user").getValue(),
                                        (Buchungskreis) params.getParameter("buckr").getValue(),
                                        (Suchkriterium) params.getParameter("suchkriterium").getValue()
                                )
                        ), kaiTransactionManager
                )
                .build();
    }

    @Bean
    @JobScope
    public Step musterExportStep(ItemReader<Inventar> musterReader,
                                        ItemWriter<Inventar> musterWriter
    ) {
        // Chunk size 1 commits every Inventar on its own. The step is not fault-tolerant, so a
        // read or write error fails the step, and cleanUpExportStep still runs afterwards.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Inventar, Inventar>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(musterReader)
                .writer(musterWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<Inventar> musterReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['suchkriterium']}") Suchkriterium suchkriterium,
            @Value("#{jobParameters['order']}") List<String> order
    ) {
        // Besides the filter in suchkriterium, the reader gets the order list of strings from the
        // job parameters.
        return new MusterPojoReader(
                JOB + "Reader",
                serviceProvider,
                user,
                buckr,
                suchkriterium,
                order
        );
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Inventar> musterWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['rubriken']}") String[] rubriken,
            @Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName
    ) throws ServiceException {
        // rubriken lists the chosen Rubrik names and may contain the marker @GRUND. Only the
        // Rubriken from getAllRubriken that are named here are kept, sorted by name ascending, and
        // names without a matching Rubrik are dropped without error. Example: rubriken {"B",
        // "@GRUND", "A"}, where A and B exist, gives the Rubriken A then B, and withGrund true.
        List<String> rubrikList = Arrays.asList(rubriken);

        return new MusterExcelWriter(
                JOB + "Writer",
                serviceProvider,
                user,
                buckr,
                serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
                        .filter(r -> rubrikList.contains(r.getRubrik()))
                        .sorted((v1, v2) -> v1.getRubrik().compareTo(v2.getRubrik()))
                        .toList(),
                rubrikList.contains("@GRUND"),
                tempFileName
        );
    }

}
