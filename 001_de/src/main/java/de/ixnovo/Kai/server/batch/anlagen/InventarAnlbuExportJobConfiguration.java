/*
 * Defines a Spring Batch job that exports inventory master records chosen by a search criterion to
 * a spreadsheet file for transfer into the asset book. A job-scoped prepare step counts the
 * matching records. The export step reads Inventar objects, turns each into a field map with
 * InventarAnlbuProcessor in the fixed mode "Dialog" and writes the maps with AnlagenExcelWriter
 * into the temporary export file. The shared cleanup step ends the job. Only the reader decodes
 * the JSON "parameter" job parameter; the processor and writer are set up from user, Buchungskreis
 * and the temp file name alone.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.inventare.InventarPojoReader;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Übernahme von Inventarstammdaten in das Anlagenbuch
 *
 */
@Configuration
public class InventarAnlbuExportJobConfiguration extends JobConfiguration {
    /**
     * Job name, also the prefix of the step, reader and writer names.
     */
    private static final String JOB = "InventarAnlbuExport";

    @Bean
    public Job inventarAnlbuExportJob(final Step inventarAnlbuExportPrepareStep, final Step inventarAnlbuExportStep, final Step cleanUpExportStep) {
        // The "*" pattern sends every exit status of the export step, failure included, on to
        // cleanUpExportStep.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(inventarAnlbuExportPrepareStep)
                .next(inventarAnlbuExportStep)
                .on("*")
                .to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step inventarAnlbuExportPrepareStep() {
        // The tasklet takes the expected total from this lambda. "user" and "buckr" must be
        // present as job parameters, or Objects.requireNonNull throws a NullPointerException
        // before the count runs.
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(
                        kaiSSEPublisher,
                        jobParameters -> {
                            Map<String, Object> parameter = convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
                            // The search criterion is looked up in the decoded parameter map under
                            // its class name. A missing entry gives null, which is passed to the
                            // count as is.
                            Suchkriterium suchkriterium = (Suchkriterium) parameter.get("de.ixnovo.Kai.pojo.Suchkriterium.class");
                            return serviceProvider.getInventarService().getInventarCount(
                                    (User) Objects.requireNonNull(jobParameters.getParameter("user")).getValue(),
                                    (Buchungskreis) Objects.requireNonNull(jobParameters.getParameter("buckr")).getValue(),
                                    suchkriterium
                            );
                        }
                        ),
                        kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step inventarAnlbuExportStep(
            ItemReader<Inventar> inventarAnlbuReader,
            ItemProcessor<Inventar, Map<String, Object>> inventarAnlbuProcessor,
            ItemWriter<Map<String, Object>> inventarAnlbuWriter
    ) {
        // Chunk size 1 processes, writes and commits each inventory record in its own transaction.
        // Unlike the CSV export, the writer is not registered as a listener here.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Inventar, Map<String, Object>>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(inventarAnlbuReader)
                .processor(inventarAnlbuProcessor)
                .writer(inventarAnlbuWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<Inventar> inventarAnlbuReader(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr,
            @Value("#{jobParameters['parameter']}") final String c_parameter
    ) throws JsonProcessingException, ClassNotFoundException {
        // The parameter string is decoded again because this step-scoped bean is built
        // independently of the prepare step's lambda.
        Map<String, Object> parameter = convertBatchParameter(objectMapper, c_parameter);
        Suchkriterium suchkriterium = (Suchkriterium) parameter.get("de.ixnovo.Kai.pojo.Suchkriterium.class");
        // Reads with the same search criterion that the prepare step counted, so the total
        // reported there matches the number of items read while the data stays unchanged.
        return new InventarPojoReader(
                JOB + "Reader",
                serviceProvider,
                user,
                buckr,
                suchkriterium,
                List.of("nummer")
        );
    }

    @Bean
    @StepScope
    public ItemProcessor<Inventar, Map<String, Object>> inventarAnlbuProcessor(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr
    ) throws ServiceException {
        // The mode is fixed to "Dialog" here rather than taken from the job parameters.
        return new InventarAnlbuProcessor(
                serviceProvider,
                user,
                buckr,
                "Dialog"
                );
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Map<String, Object>> inventarAnlbuWriter(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr,
            @Value("#{jobExecutionContext['exportTempFileName']}") final String tempFileName
    ) throws ServiceException {
        // The temp file name comes from the job execution context key "exportTempFileName", so it
        // has to be there when the export step starts. The prepare step is the only step that runs
        // before it.
        return new AnlagenExcelWriter(JOB + "Writer",
                serviceProvider,
                user,
                buckr,
                tempFileName
                );
    }
}
