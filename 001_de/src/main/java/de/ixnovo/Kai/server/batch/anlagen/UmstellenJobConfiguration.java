/*
 * Defines the AnlagenUmstellen job, which reads the Inventar records selected by a Suchkriterium
 * and passes each through AnlagenUmstellenProcessor with an applid. The processed records are then
 * written back by InventarPojoWriter in UPDATE mode. The flow is a prepare step that counts the
 * matching records, the chunked export step, and a cleanup step that runs whatever status the
 * export step ends with. Both the Suchkriterium and the applid come from the JSON "parameter" job
 * parameter. The beans that read job parameters are job- or step-scoped, so those values are bound
 * anew for each execution.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.inventare.InventarPojoReader;
import de.ixnovo.Kai.server.batch.inventare.InventarPojoWriter;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UmstellenJobConfiguration extends JobConfiguration {
    private static final String JOB = "AnlagenUmstellen";

    @Bean
    public Job anlagenUmstellenJob(Step anlagenUmstellenPrepareStep,
                                   Step anlagenUmstellenExportStep,
                                   Step cleanUpExportStep) {
        // The "*" transition matches every exit status of the export step, so cleanUpExportStep
        // also runs after a failure.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(anlagenUmstellenPrepareStep)
                .next(anlagenUmstellenExportStep).on("*").to(cleanUpExportStep)
                .end()
                .build();
    }

    @Bean
    @JobScope
    public Step anlagenUmstellenPrepareStep() {
        return new StepBuilder(JOB+"PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher,
                        (JobParameters jobParameters) -> {
                    final Map<String, Object> parameter = convertBatchParameter(objectMapper, jobParameters.getString("parameter", null));
                    // The Suchkriterium is stored in the parameter map under its class name; the
                    // reader looks it up the same way, so count and read use one selection.
                    Suchkriterium suchkriterium = (Suchkriterium) parameter.get("de.ixnovo.Kai.pojo.Suchkriterium.class");
                    return serviceProvider.getInventarService().getInventarCount(
                            (User) Objects.requireNonNull(jobParameters.getParameter("user")).getValue(),
                            (Buchungskreis) Objects.requireNonNull(jobParameters.getParameter("buckr")).getValue(),
                            suchkriterium);
                }), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step anlagenUmstellenExportStep(ItemReader<Inventar> anlagenUmstellenReader,
                                           ItemProcessor<Inventar, Inventar> anlagenUmstellenProcessor,
                                           ItemWriter<Inventar> anlagenUmstellenWriter,
                                           @Value("#{jobExecution.executionContext}") ExecutionContext context) {
        // A chunk size of Integer.MAX_VALUE puts every item read into one chunk, so the writer
        // gets all processed inventories at once within a single chunk transaction.
        return new StepBuilder(JOB+"Step", jobRepository)
                .<Inventar, Inventar>chunk(Integer.MAX_VALUE, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(anlagenUmstellenReader)
                .processor(anlagenUmstellenProcessor)
                .writer(anlagenUmstellenWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener(context.get("protocol", ArrayList.class)))
                .build();
    }

    /**
     * Step-scoped, so each step execution gets a new reader bound to that execution's parameters;
     * records come in "nummer" order.
     */
    @Bean
    @StepScope
    public ItemStreamReader<Inventar> anlagenUmstellenReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['parameter']}") String c_parameter) throws JsonProcessingException, ClassNotFoundException {
        final Map<String, Object> parameter = convertBatchParameter(objectMapper, c_parameter);
        Suchkriterium suchkriterium = (Suchkriterium) parameter.get("de.ixnovo.Kai.pojo.Suchkriterium.class");
        return new InventarPojoReader(JOB+"Reader", serviceProvider, user, buckr,
                suchkriterium,
                List.of("nummer"));
    }

    @Bean
    @StepScope
    public ItemProcessor<Inventar, Inventar> anlagenUmstellenProcessor(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['parameter']}") String c_parameter) throws JsonProcessingException, ClassNotFoundException, ServiceException {
        final Map<String, Object> parameter = convertBatchParameter(objectMapper, c_parameter);
        // Only the "applid" entry of the parameter map reaches the processor; if the key is
        // missing, null is passed.
        return new AnlagenUmstellenProcessor((String) parameter.get("applid"));
    }

    @Bean
    @StepScope
    public ItemStreamWriter<Inventar> anlagenUmstellenWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr) throws ServiceException {
        // Writes the processed records back in ImportMode.UPDATE for the user and Buchungskreis of
        // this execution.
        return new InventarPojoWriter(JOB+"Writer", serviceProvider, user, buckr, ImportMode.UPDATE, false);
    }
}
