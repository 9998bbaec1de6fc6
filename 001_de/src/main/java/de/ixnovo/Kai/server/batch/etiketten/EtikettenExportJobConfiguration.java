/*
 * Exports all Etiketten master data of one Buchungskreis into one temp file. A prepare step gets a
 * count from the EtikettenService. Three one-item chunk steps then handle types, layouts and
 * positions, in that order. Each step reads its entity through a PojoReader, sorted by that
 * entity's comparator, and writes it through an ExcelWriter to the file named by
 * exportTempFileName in the job execution context. The wildcard transition sends any outcome of
 * the flow to a shared clean-up step.
 */
package de.ixnovo.Kai.server.batch.etiketten;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.batch.ExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.shared.comparator.EtikettenLayoutComparator;
import de.ixnovo.Kai.shared.comparator.EtikettenPositionComparator;
import de.ixnovo.Kai.shared.comparator.EtikettenTypComparator;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;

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
public class EtikettenExportJobConfiguration extends JobConfiguration
{
    private static final String JOB = "EtikettenExport";
    
    @Bean
    public Job etikettenExportJob(Step etikettenExportPrepareStep, Step etikettenTypExportStep, Step etikettenLayExportStep, Step etikettenPosExportStep, Step cleanUpExportStep)
    {
        // Inside the flow, next only advances when the previous step completed; any other outcome
        // ends the flow at that step.
        Flow flow = new FlowBuilder<Flow>(JOB + "Flow")
                .start(etikettenExportPrepareStep)
                .next(etikettenTypExportStep)
                .next(etikettenLayExportStep)
                .next(etikettenPosExportStep)
                .build();
        
        // The "*" transition on the whole flow routes to cleanUpExportStep whether the flow
        // completed or stopped after a failed step.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(flow) 
                .on("*").to(cleanUpExportStep)
                .end()
                
                .build();
    }
    
    /**
     * The count lambda is called by ExportJobPrepareTasklet with the current job parameters and
     * reads the same user and buckr parameters the readers use.
     */
    @Bean
    @JobScope
    public Step etikettenExportPrepareStep()
    {
        return new StepBuilder(JOB + "PrepareStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, jobParameters ->
                {
                    return serviceProvider.getEtikettenService().getEtikettenCount(
                            (User)jobParameters.getParameter("user").getValue(), 
                            (Buchungskreis)jobParameters.getParameter("buckr").getValue());
                }), kaiTransactionManager)
                .build();
    }
    
    @Bean
    @JobScope
    public Step etikettenTypExportStep(ItemReader<EtikettenTyp> etikettenTypReader, ItemWriter<EtikettenTyp> etikettenTypWriter)
    {
        // Chunk size 1 commits after every single item, so each record passes through its own
        // transaction and is seen by kaiChunkListener on its own.
        return new StepBuilder(JOB + "TypStep", jobRepository)
                .<EtikettenTyp, EtikettenTyp>chunk(1, kaiTransactionManager)
                .listener(kaiChunkListener)
                .reader(etikettenTypReader)
                .writer(etikettenTypWriter)
                .build();
    }

    @Bean
    @JobScope
    public Step etikettenLayExportStep(ItemReader<EtikettenLayout> etikettenLayReader, ItemWriter<EtikettenLayout> etikettenLayWriter)
    {
        return new StepBuilder(JOB + "LayStep", jobRepository)
          .<EtikettenLayout, EtikettenLayout>chunk(1, kaiTransactionManager)
          .listener(kaiChunkListener)
          .reader(etikettenLayReader)
          .writer(etikettenLayWriter)
          .build();
    }

    @Bean
    @JobScope
    public Step etikettenPosExportStep(ItemReader<EtikettenPosition> etikettenPosReader, ItemWriter<EtikettenPosition> etikettenPosWriter)
    {
        return new StepBuilder(JOB + "PosStep", jobRepository)
          .<EtikettenPosition, EtikettenPosition>chunk(1, kaiTransactionManager)
          .listener(kaiChunkListener)
          .reader(etikettenPosReader)
          .writer(etikettenPosWriter)
          .build();
    }
    
    @Bean
    @StepScope
    public ItemStreamReader<EtikettenTyp> etikettenTypReader(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['buckr']}") Buchungskreis buckr)
    {
        // The lambda is handed to PojoReader rather than called here, so the full list of types is
        // loaded and sorted only when PojoReader invokes it; the sort fixes the row order in the
        // export.
        return new PojoReader<EtikettenTyp>(JOB + "TypReader", serviceProvider, user, buckr, () -> {
            return serviceProvider.getEtikettenService().getAllEtikettenTypen(user, buckr, false, BarcodeMode.ALL).stream()
                .sorted(EtikettenTypComparator.getInstance())
                .iterator();});
    }
    
    /**
     * All three writers get the same exportTempFileName from the job execution context, so it must
     * be set there before the first writer step starts; each writer is told its own entity class.
     */
    @Bean
    @StepScope
    public ItemStreamWriter<EtikettenTyp> etikettenTypWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName) 
    {
        return new ExcelWriter<>(JOB + "TypWriter", EtikettenTyp.class, tempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamReader<EtikettenLayout> etikettenLayReader(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['buckr']}") Buchungskreis buckr)
    {
        // Layouts are exported second, after the type step completed, in EtikettenLayoutComparator
        // order.
        return new PojoReader<EtikettenLayout>(JOB + "LayReader", serviceProvider, user, buckr, () -> {
            return serviceProvider.getEtikettenService().getAllEtikettenLayouts(user, buckr, false, BarcodeMode.ALL).stream()
              .sorted(EtikettenLayoutComparator.getInstance())
              .iterator();});
    }

    @Bean
    @StepScope
    public ItemStreamWriter<EtikettenLayout> etikettenLayWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName)
    {
        return new ExcelWriter<>(JOB + "LayWriter", EtikettenLayout.class, tempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamReader<EtikettenPosition> etikettenPosReader(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['buckr']}") Buchungskreis buckr)
    {
        // Unlike types and layouts, the position query takes no BarcodeMode argument.
        return new PojoReader<EtikettenPosition>(JOB + "PosReader", serviceProvider, user, buckr, () -> {
            return serviceProvider.getEtikettenService().getAllEtikettenPositionen(user, buckr, false).stream()
              .sorted(EtikettenPositionComparator.getInstance())
              .iterator();});
    }

    @Bean
    @StepScope
    public ItemStreamWriter<EtikettenPosition> etikettenPosWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName)
    {
        return new ExcelWriter<>(JOB + "PosWriter", EtikettenPosition.class, tempFileName);
    }

}
