/*
 * Configures the asset mirror-DB export job: a prepare step, then a chunked read/process/CSV-write
 * step, then a cleanup step that follows whatever the export step's exit status. The search
 * criteria arrive as a compressed JSON job parameter. Both the count in the prepare step and the
 * reader decompress them and parse them into a LinkedHashMap. User and booking circle come from
 * job parameters in every step-scoped bean.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

@Configuration
public class SpiegelDBExportJobConfiguration extends JobConfiguration {
    private final static String JOB = "SpiegelDBExport";

    @Bean
    public Job spiegelDBExportJob(Step spiegelDBExportPrepareStep, Step spiegelDBExportStep, Step cleanUpExportStep) {
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(spiegelDBExportPrepareStep)
                .next(spiegelDBExportStep).on("*").to(cleanUpExportStep)
                .end()
                .build();
    }

    /**
     * The prepare tasklet receives a lambda that counts the assets matching the decoded criteria
     * for the job's user and booking circle.
     */
    @Bean
    @JobScope
    public Step spiegelDBExportPrepareStep(
            @Value("#{jobParameters['importTempFileName']}") String tempFileName,
            @Value("#{jobParameters['suchkriterium']}") String suchkriterium) {
        return new StepBuilder("SpiegelDBExportPrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher,
                jobParameters -> {
                    return serviceProvider.getAnlagenService()
                            .getAnlagenCount((User) jobParameters.getParameter("user").getValue(),
                                    (Buchungskreis) jobParameters.getParameter("buckr").getValue(),
                                    objectMapper.readValue(B2Utils.decompress(suchkriterium), LinkedHashMap.class));
                }), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step spiegelDBExportStep(
            ItemReader<Map<String, Object>> spiegelDBExportReader,
            ItemProcessor<Map<String, Object>, Map<String, Object>> spiegelDBExportProcessor,
            ItemWriter<Map<String, Object>> spiegelDBExportWriter) {
        // A chunk size of Integer.MAX_VALUE puts all assets into one chunk and one transaction.
        // The writer is also registered as a listener, so any step or chunk callbacks it
        // implements are invoked.
        return new StepBuilder("SpiegelDBExportStep", jobRepository)
                .<Map<String, Object>, Map<String, Object>>chunk(Integer.MAX_VALUE, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(spiegelDBExportReader)
                .processor(spiegelDBExportProcessor)
                .writer(spiegelDBExportWriter)
                .listener(spiegelDBExportWriter)
                .build();
    }

    /**
     * With StepScope the reader is built per step execution with late-bound parameters; "order" is
     * passed on to sort the assets. Returning an ItemStreamReader lets the step open and close it
     * as a stream.
     */
    @Bean
    @StepScope
    public ItemStreamReader<Map<String, Object>> spiegelDBExportReader(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobParameters['suchkriterium']}") String suchkriterium,
            @Value("#{jobParameters['order']}") List<String> order) throws JsonProcessingException {
        return new AnlagenReader("SpiegelDBExportReader", serviceProvider, user, buckr, objectMapper.readValue(B2Utils.decompress(suchkriterium), LinkedHashMap.class), order);
    }

    @Bean
    @StepScope
    public ItemProcessor<Map<String, Object>, Map<String, Object>> spiegelDBExportProcessor(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr) throws ServiceException {
        return new AnlagenProcessor(serviceProvider, user, buckr);
    }

    /**
     * The temp file name comes from the job execution context rather than the job parameters, so
     * it must be in the context before this step starts; the writer runs in "Export" mode.
     */
    @Bean
    @StepScope
    public AnlagenCSVWriter spiegelDBExportWriter(
            @Value("#{jobParameters['user']}") User user,
            @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
            @Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName) throws ServiceException {
        return new AnlagenCSVWriter("SpiegelDBExportWriter", serviceProvider, user, buckr, "Export", tempFileName);
    }
}
