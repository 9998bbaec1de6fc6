/*
 * Defines a Spring Batch job that exports inventory records chosen by a search criterion through
 * AnlagenCSVWriter into a temporary export file. A job-scoped prepare step first counts the
 * matching records. The export step then reads Inventar objects, turns each one into a field map
 * and writes it, and the shared cleanup step runs afterwards. The reader, processor and writer are
 * step-scoped, and each decodes the same JSON "parameter" job parameter on its own, so all three
 * see the same search criterion and application mode. Fields such as jobRepository, objectMapper
 * and serviceProvider are inherited from the JobConfiguration base class.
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
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Direktübergabe Datei in Anlagenbuch
 *
 */
@Configuration
public class DateiUeberleitungJobConfiguration extends JobConfiguration {
    /**
     * Job name, also used as the prefix of the step, reader and writer names below.
     */
    private static final String JOB = "DateiUeberleitung";

    @Bean
    public Job dateiUeberleitungJob(final Step dateiUeberleitungPrepareStep, final Step dateiUeberleitungExportStep, final Step cleanUpExportStep) {
        // The "*" pattern matches every exit status of the export step, so cleanUpExportStep
        // follows it whether the export completed or failed.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(dateiUeberleitungPrepareStep)
                .next(dateiUeberleitungExportStep)
                .on("*")
                .to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step dateiUeberleitungPrepareStep() {
        // The tasklet gets the expected total from this lambda. "user" and "buckr" must be present
        // as job parameters, otherwise Objects.requireNonNull throws a NullPointerException before
        // the count is requested.
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(
                        kaiSSEPublisher,
                        jobParameters -> {
                            Map<String, Object> parameter = convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
                            // The search criterion is stored in the decoded parameter map under
                            // its class name as key. A missing entry yields null, which is passed
                            // on to the count as is.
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
    public Step dateiUeberleitungExportStep(
            ItemReader<Inventar> dateiUeberleitungReader,
            ItemProcessor<Inventar, Map<String, Object>> dateiUeberleitungProcessor,
            ItemWriter<Map<String, Object>> dateiUeberleitungWriter
    ) {
        // A chunk size of Integer.MAX_VALUE puts every read item into one chunk, so the whole
        // export is processed and written in a single transaction. The writer is also registered
        // as a listener so that its step callbacks run around the export.
        return new StepBuilder(JOB + "Step", jobRepository)
                .<Inventar, Map<String, Object>>chunk(Integer.MAX_VALUE, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(dateiUeberleitungReader)
                .processor(dateiUeberleitungProcessor)
                .writer(dateiUeberleitungWriter)
                .listener(dateiUeberleitungWriter)
                .build();
    }

    @Bean
    @StepScope
    public ItemStreamReader<Inventar> dateiUeberleitungReader(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr,
            @Value("#{jobParameters['parameter']}") final String c_parameter
    ) throws JsonProcessingException, ClassNotFoundException {
        // The parameter string is decoded again here because this step-scoped bean is built from
        // the job parameters independently of the prepare step's lambda.
        Map<String, Object> parameter = convertBatchParameter(objectMapper, c_parameter);
        Suchkriterium suchkriterium = (Suchkriterium) parameter.get("de.ixnovo.Kai.pojo.Suchkriterium.class");
        // Uses the same search criterion as the count in the prepare step, so the reported total
        // matches the number of items read as long as the data does not change in between.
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
    public ItemProcessor<Inventar, Map<String, Object>> dateiUeberleitungProcessor(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr,
            @Value("#{jobParameters['parameter']}") final String c_parameter
            ) throws JsonProcessingException, ClassNotFoundException, ServiceException {
        Map<String, Object> parameter = convertBatchParameter(objectMapper, c_parameter);
        // The application mode comes from the "applmode" entry of the parameter map. The cast
        // fails with a ClassCastException if that entry is present but not a String.
        return new InventarAnlbuProcessor(
                serviceProvider,
                user,
                buckr,
                (String) parameter.get("applmode")
                );
    }

    @Bean
    @StepScope
    public AnlagenCSVWriter dateiUeberleitungWriter(
            @Value("#{jobParameters['user']}") final User user,
            @Value("#{jobParameters['buckr']}") final Buchungskreis buckr,
            @Value("#{jobParameters['parameter']}") final String c_parameter,
            @Value("#{jobExecutionContext['exportTempFileName']}") final String tempFileName
    ) throws JsonProcessingException, ClassNotFoundException, ServiceException {
        Map<String, Object> parameter = convertBatchParameter(objectMapper, c_parameter);
        // The temp file name is read from the job execution context key "exportTempFileName", so
        // it must be there when the export step starts. The prepare step is the only step that
        // runs before it.
        return new AnlagenCSVWriter(JOB + "Writer",
                serviceProvider,
                user,
                buckr,
                (String) parameter.get("applmode"),
                tempFileName
                );
    }
}
