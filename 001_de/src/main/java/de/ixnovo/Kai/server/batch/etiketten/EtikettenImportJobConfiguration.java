/*
 * Imports Etiketten master data from the temp file named by the importTempFileName job parameter.
 * A prepare step counts the records of all three entity types in that file. Types, layouts and
 * positions are then imported in that order: each step reads rows with an ExcelReader and passes
 * them to its own writer, built with the user, buckr and ImportMode from the job parameters. Every
 * step is fault tolerant, with ImportSkipPolicy and an ImportSkipListener tied to an error writer
 * on errorTempFileName from the job execution context. A clean-up step follows however the flow
 * ends.
 */
package de.ixnovo.Kai.server.batch.etiketten;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ErrorWriter;
import de.ixnovo.Kai.server.batch.ExcelReader;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ImportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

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

@Configuration
public class EtikettenImportJobConfiguration extends JobConfiguration
{
    private static final String JOB = "EtikettenImport";
    
    @Bean
    public Job etikettenImportJob(Step etikettenImportPrepareStep, Step etikettenTypImportStep, Step etikettenLayImportStep, Step etikettenPosImportStep, Step cleanUpImportStep)
    {
        // The flow keeps the order types, layouts, positions; next only continues after a
        // completed step, so a failing step stops the imports after it.
        Flow flow = new FlowBuilder<Flow>(JOB + "Flow")
                .start(etikettenImportPrepareStep)
                .next(etikettenTypImportStep)
                .next(etikettenLayImportStep)
                .next(etikettenPosImportStep)
                .build();

        // Wildcard transition: cleanUpImportStep runs after the flow whether it completed or ended
        // on a failure.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(flow) 
                .on("*").to(cleanUpImportStep)
                .end()
                .build();
    }
    
    /**
     * ImportJobPrepareTasklet gets the "ETIKETTEN" label and a count lambda; the lambda counts
     * records for the same three classes the following steps read, from the file in the
     * importTempFileName job parameter.
     */
    @Bean
    @JobScope
    public Step etikettenImportPrepareStep()
    {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
            .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, "ETIKETTEN", jobParameters -> {
                String importTempFileName = jobParameters.getString("importTempFileName");
                return getTotalRecordCount(importTempFileName, EtikettenTyp.class, EtikettenLayout.class, EtikettenPosition.class);
            }), kaiTransactionManager)
            .build();
    }
    
    @Bean
    @JobScope
    public Step etikettenTypImportStep(ItemReader<EtikettenTyp> etikettenTypImportReader, ItemWriter<EtikettenTyp> etikettenTypImportWriter, ErrorWriter<EtikettenTyp> etikettenTypImportErrorWriter)
    {
        // faultTolerant turns on skipping: ImportSkipPolicy decides which exceptions are skipped,
        // and skipLimit is set to Integer.MAX_VALUE. With chunk size 1 each record is its own
        // transaction, so a skipped failure rolls back only that record. The error writer is
        // registered with stream() because it is not the step's writer; without that the step
        // would never open, update or close it.
        return new StepBuilder(JOB + "TypStep", jobRepository)
            .<EtikettenTyp, EtikettenTyp>chunk(1, kaiTransactionManager)
            .reader(etikettenTypImportReader)
            .writer(etikettenTypImportWriter)
            .faultTolerant()
            .skipPolicy(new ImportSkipPolicy())
            .skipLimit(Integer.MAX_VALUE)
            .listener(kaiChunkListener)
            .listener(new ImportSkipListener<EtikettenTyp>(etikettenTypImportErrorWriter))
            .stream(etikettenTypImportErrorWriter)
            .build();
    }

    @Bean
    @JobScope
    public Step etikettenLayImportStep(ItemReader<EtikettenLayout> etikettenLayImportReader, ItemWriter<EtikettenLayout> etikettenLayImportWriter, ErrorWriter<EtikettenLayout> etikettenLayImportErrorWriter)
    {
        // Same fault-tolerant one-record set-up as the type step, with the layout reader, writer
        // and error writer.
        return new StepBuilder(JOB + "LayStep", jobRepository)
            .<EtikettenLayout, EtikettenLayout>chunk(1, kaiTransactionManager)
            .reader(etikettenLayImportReader)
            .writer(etikettenLayImportWriter)
            .faultTolerant()
            .skipPolicy(new ImportSkipPolicy())
            .skipLimit(Integer.MAX_VALUE)
            .listener(kaiChunkListener)
            .listener(new ImportSkipListener<EtikettenLayout>(etikettenLayImportErrorWriter))
            .stream(etikettenLayImportErrorWriter)
            .build();
    }
    
    @Bean
    @JobScope
    public Step etikettenPosImportStep(ItemReader<EtikettenPosition> etikettenPosImportReader, ItemWriter<EtikettenPosition> etikettenPosImportWriter, ErrorWriter<EtikettenPosition> etikettenPosImportErrorWriter)
    {
        // Positions use the same set-up and run last in the flow.
        return new StepBuilder(JOB + "PosStep", jobRepository)
            .<EtikettenPosition, EtikettenPosition>chunk(1, kaiTransactionManager)
            .reader(etikettenPosImportReader)
            .writer(etikettenPosImportWriter)
            .faultTolerant()
            .skipPolicy(new ImportSkipPolicy())
            .skipLimit(Integer.MAX_VALUE)
            .listener(kaiChunkListener)
            .listener(new ImportSkipListener<EtikettenPosition>(etikettenPosImportErrorWriter))
            .stream(etikettenPosImportErrorWriter)
            .build();
    }
        
    /**
     * Step scoped, so the importTempFileName job parameter is bound when the step starts; all
     * three readers open the same file and differ only in entity class and reader name.
     */
    @Bean
    @StepScope
    public ItemStreamReader<EtikettenTyp> etikettenTypImportReader(@Value("#{jobParameters['importTempFileName']}") String tempFileName) 
    {
        return new ExcelReader<>(JOB + "TypReader", EtikettenTyp.class, tempFileName);
    }
    
    /**
     * The mode job parameter is bound as an ImportMode and passed, with user and buckr, to the
     * entity-specific writer.
     */
    @Bean
    @StepScope
    public ItemStreamWriter<EtikettenTyp> etikettenTypImportWriter(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['buckr']}") Buchungskreis buckr, @Value("#{jobParameters['mode']}") ImportMode mode) 
    {
        return new EtikettenTypWriter(JOB + "TypWriter", serviceProvider, user, buckr, mode);
    }

    /**
     * Declared as ErrorWriter but built as an ExcelWriter on errorTempFileName from the job
     * execution context; all three error writers use that same file name, and it must be in the
     * context before the step is created.
     */
    @Bean
    @StepScope
    public ErrorWriter<EtikettenTyp> etikettenTypImportErrorWriter(@Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName) 
    {
        return new ExcelWriter<>(JOB + "TypError", EtikettenTyp.class, errorTempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamReader<EtikettenLayout> etikettenLayImportReader(@Value("#{jobParameters['importTempFileName']}") String tempFileName)
    {
        return new ExcelReader<>(JOB + "LayReader", EtikettenLayout.class, tempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamWriter<EtikettenLayout> etikettenLayImportWriter(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['buckr']}") Buchungskreis buckr, @Value("#{jobParameters['mode']}") ImportMode mode)
    {
        return new EtikettenLayoutWriter(JOB + "LayWriter", serviceProvider, user, buckr, mode);
    }

    @Bean
    @StepScope
    public ErrorWriter<EtikettenLayout> etikettenLayImportErrorWriter(@Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName)
    {
        return new ExcelWriter<>(JOB + "LayError", EtikettenLayout.class, errorTempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamReader<EtikettenPosition> etikettenPosImportReader(@Value("#{jobParameters['importTempFileName']}") String tempFileName)
    {
        return new ExcelReader<>(JOB + "PosReader", EtikettenPosition.class, tempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamWriter<EtikettenPosition> etikettenPosImportWriter(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['buckr']}") Buchungskreis buckr, @Value("#{jobParameters['mode']}") ImportMode mode)
    {
        // Positions go through EtikettenPositionWriter, the last of the three entity writers.
        return new EtikettenPositionWriter(JOB + "PosWriter", serviceProvider, user, buckr, mode);
    }

    @Bean
    @StepScope
    public ErrorWriter<EtikettenPosition> etikettenPosImportErrorWriter(@Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName)
    {
        return new ExcelWriter<>(JOB + "PosError", EtikettenPosition.class, errorTempFileName);
    }
}
