/*
 * Wires a Spring Batch job that reorganizes Muster inventory records chosen by the job parameters
 * user, buckr and suchkriterium. A prepare tasklet counts the matching Inventar records, and a
 * chunked step reads them through MusterPojoReader and writes them through MusterPojoWriter in
 * REORG mode. A cleanup tasklet runs last. Job and step scope let every bean take the same job
 * parameters at run time, and skipped items go to an Excel error writer.
 */
package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ErrorWriter;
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
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MusterReorgJobConfiguration extends JobConfiguration {

  private static final String JOB = "MusterReorg";

  @Bean
  public Job musterReorgJob(
      Step musterReorgPrepareStep,
      Step musterReorgStep,
      Step musterReorgCleanUpStep) {
    // The on("*") transition matches every exit status of the reorg step, so cleanup runs whether
    // that step completes or fails; a failed prepare step ends the job before either.
    return new JobBuilder(JOB, jobRepository)
        .listener(kaiJobListener)
        .start(musterReorgPrepareStep)
        .next(musterReorgStep).on("*").to(musterReorgCleanUpStep)
        .end()
        .build();
  }

  /**
   * Ermittelt die Anzahl der zu reorganisierenden Muster.
   */
  @Bean
  @JobScope
  public Step musterReorgPrepareStep() {
    // The lambda reads user, buckr and suchkriterium when the tasklet runs and casts them, so all
    // three must be present with exactly these types.
    return new StepBuilder(JOB + "PrepareStep", jobRepository)
        .tasklet(new MusterReorgJobPrepareTasklet(
            serviceProvider,
            kaiSSEPublisher,
            (jobParameters -> serviceProvider.getInventarService().getInventarCount(
                (User) jobParameters.getParameter("user").getValue(),
                (Buchungskreis) jobParameters.getParameter("buckr").getValue(),
                (Suchkriterium) jobParameters.getParameter("suchkriterium").getValue()))), kaiTransactionManager
        )
        .build();
  }

  @Bean
  @JobScope
  public Step musterReorgStep(
      ItemReader<Inventar> musterReorgReader,
      ItemWriter<Inventar> musterReorgWriter,
      ErrorWriter<Inventar> musterReorgErrorWriter) {
    // A chunk size of 1 gives each Inventar its own transaction, so a failing record is skipped
    // alone. The unlimited skip limit leaves every skip decision to ImportSkipPolicy. Registering
    // the error writer as a stream makes the step open and close it.
    return new StepBuilder(JOB + "Step", jobRepository)
        .<Inventar, Inventar>chunk(1, kaiTransactionManager)
        .reader(musterReorgReader)
        .writer(musterReorgWriter)
        .faultTolerant()
        .skipPolicy(new ImportSkipPolicy())
        .skipLimit(Integer.MAX_VALUE)
        .listener(kaiChunkListener)
        .listener(new ImportSkipListener(musterReorgErrorWriter))
        .stream(musterReorgErrorWriter)
        .build();
  }

  @Bean
  @JobScope
  public Step musterReorgCleanUpStep() {
    return new StepBuilder(JOB + "CleanUpStep", jobRepository)
        .tasklet(new MusterReorgJobCleanupTasklet(serviceProvider), kaiTransactionManager)
        .build();
  }

  /**
   * Step scope creates the reader when the step starts, which lets the job parameters be bound
   * through these expressions; order is handed to the reader as given.
   */
  @Bean
  @StepScope
  public ItemStreamReader<Inventar> musterReorgReader(
      @Value("#{jobParameters['user']}") User user,
      @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
      @Value("#{jobParameters['suchkriterium']}") Suchkriterium suchkriterium,
      @Value("#{jobParameters['order']}") List<String> order) {
    return new MusterPojoReader(JOB + "Reader", serviceProvider, user, buckr, suchkriterium, order);
  }

  @Bean
  @StepScope
  public ItemStreamWriter<Inventar> musterReorgWriter(
      @Value("#{jobParameters['user']}") User user,
      @Value("#{jobParameters['buckr']}") Buchungskreis buckr) throws ServiceException {
    return new MusterPojoWriter(JOB + "Writer", serviceProvider, user, buckr, ImportMode.REORG);
  }

  @Bean
  @StepScope
  public ErrorWriter<Inventar> musterReorgErrorWriter(
      @Value("#{jobParameters['user']}") User user,
      @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
      @Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName) throws ServiceException {
    // errorTempFileName is taken from the job execution context, so it must already be stored
    // there before this step starts.
    return new MusterExcelWriter(JOB + "Error", "Muster", serviceProvider, user, buckr, null, true, errorTempFileName);
  }

}
