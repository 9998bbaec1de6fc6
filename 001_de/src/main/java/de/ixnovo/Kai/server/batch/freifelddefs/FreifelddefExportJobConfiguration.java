/*
 * Defines the Spring Batch job that exports the FreifeldDef records of one user and buckr to an
 * Excel file. A prepare tasklet first gets the record count. A chunk step then reads the records
 * from the service and passes them to an ExcelWriter, and a cleanup step follows. User and buckr
 * come from the job parameters. The target file name is taken from the job execution context when
 * the step starts.
 */
package de.ixnovo.Kai.server.batch.freifelddefs;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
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
public class FreifelddefExportJobConfiguration extends JobConfiguration {
    private static final String JOB = "FreifelddefExport";

    @Bean
    public Job freifelddefExportJob(Step freifelddefExportPrepareStep, Step freifelddefExportStep, Step cleanUpExportStep) {
        // on("*") matches every exit status of the export step, so cleanUpExportStep also runs
        // after a failed export. If the prepare step fails, the job ends before either of the
        // later steps runs.
        return new JobBuilder(JOB, jobRepository).listener(kaiJobListener).start(freifelddefExportPrepareStep).next(freifelddefExportStep).on("*").to(cleanUpExportStep).end().build();
    }

    @Bean
    @JobScope
    public Step freifelddefExportPrepareStep() {
        // The count lambda reads user and buckr from the job parameters at run time, so it counts
        // within the same user and buckr that the reader later uses.
        return new StepBuilder(JOB + "PrepareStep", jobRepository).tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, (jobParameters) -> serviceProvider.getFreifeldDefService().getFreifelddefCount((User) jobParameters.getParameter("user").getValue(), (Buchungskreis) jobParameters.getParameter("buckr").getValue())), kaiTransactionManager).build();
    }

    @Bean
    @JobScope
    public Step freifelddefExportStep(ItemReader<FreifeldDef> freifelddefExportReader, ItemWriter<FreifeldDef> freifelddefExportWriter) {
        // With a chunk size of 1, each record is committed on its own, and kaiChunkListener is
        // called once per record.
        return new StepBuilder(JOB + "Step", jobRepository).<FreifeldDef, FreifeldDef>chunk(1, kaiTransactionManager).listener(kaiChunkListener).reader(freifelddefExportReader).writer(freifelddefExportWriter).build();
    }

    @StepScope
    @Bean
    public ItemStreamReader<FreifeldDef> freifelddefExportReader(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['buckr']}") Buchungskreis buckr) {
        // The supplier is handed to PojoReader, so the service call runs when the reader invokes
        // it rather than when the bean is built. The whole result is fetched at once and then
        // iterated.
        return new PojoReader<>(JOB + "Reader", serviceProvider, user, buckr, () -> serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, false).stream().iterator());
    }

    @StepScope
    @Bean
    public ItemStreamWriter<FreifeldDef> freifelddefExportWriter(@Value("#{jobExecutionContext['exportTempFileName']}") String tempFileName) {
        // tempFileName is bound from the job execution context only when this step begins, which
        // is after the prepare step has run.
        return new ExcelWriter<>(JOB + "Writer", FreifeldDef.class, tempFileName);
    }
}
