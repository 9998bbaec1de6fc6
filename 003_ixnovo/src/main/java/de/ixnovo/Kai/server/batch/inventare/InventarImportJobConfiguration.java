/*
 * Wires the inventory import as a three-step Spring Batch job. A prepare tasklet counts the
 * records in the uploaded temporary file. A chunk step then reads each row with
 * InventarExcelReader and stores it through InventarPojoWriter, and a cleanup step runs last. The
 * reader, the writer and the error writer are step-scoped and built from the job parameters user,
 * buckr, importTempFileName, importItemType and mode; the error file name comes from the job
 * execution context. Rows that fail are passed to the error writer by ImportSkipListener.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ErrorWriter;
import de.ixnovo.Kai.server.batch.ImportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.shared.enumeration.ImportItemType;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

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
public class InventarImportJobConfiguration extends JobConfiguration {
	private static final String JOB = "InventarImport";

	@Bean
	public Job inventarImportJob(Step inventarImportPrepareStep, Step inventarImportStep, Step cleanUpImportStep) {
		var builder = new JobBuilder(JOB, jobRepository);
		// The "*" pattern matches every exit status of the import step, failed included, so
		// cleanUpImportStep runs after every import attempt.
		var flow = builder.listener(kaiJobListener).start(inventarImportPrepareStep).next(inventarImportStep).on("*")
				.to(cleanUpImportStep).end();
		var job = flow.build();
		return job;
	}

	@Bean
	@JobScope
	public Step inventarImportPrepareStep() {
		// The prepare tasklet gets a callback that derives the total record count from the
		// importTempFileName job parameter, using getTotalRecordCount inherited from
		// JobConfiguration.
		var step = new StepBuilder("InventarImportPrepareStep", jobRepository).tasklet(
				new ImportJobPrepareTasklet(kaiSSEPublisher, "INVENTAR", jobParameters -> getTotalRecordCount(
						jobParameters.getString("importTempFileName"))),
				kaiTransactionManager).build();
		return step;
	}

	@Bean
	@JobScope
	public Step inventarImportStep(ItemReader<Inventar> inventarImportReader,
			ItemStreamWriter<Inventar> inventarImportWriter, ErrorWriter<Inventar> inventarErrorWriter) {
		// A chunk size of 1 commits each item in its own transaction, so one bad row rolls back
		// only itself. With skipLimit set to Integer.MAX_VALUE, ImportSkipPolicy alone decides
		// whether a failure stops the step. The error writer is registered as a stream so the step
		// opens and closes it together with the reader and writer.
		var step = new StepBuilder("InventarImportStep", jobRepository).<Inventar, Inventar>chunk(1,
				kaiTransactionManager).reader(inventarImportReader).writer(inventarImportWriter).faultTolerant()
				.skipPolicy(new ImportSkipPolicy()).skipLimit(Integer.MAX_VALUE).listener(kaiChunkListener)
				.listener(new ImportSkipListener(inventarErrorWriter)).stream(inventarErrorWriter).build();
		return step;
	}

	@Bean
	@StepScope
	public ItemStreamReader<Inventar> inventarImportReader(@Value("#{jobParameters['user']}") User user,
			@Value("#{jobParameters['buckr']}") Buchungskreis buckr,
			@Value("#{jobParameters['importTempFileName']}") String importFileName) {
		// Step scope creates a new reader for each step execution, bound to that run's user, buckr
		// and file name.
		var reader = new InventarExcelReader("InventarImportReader", serviceProvider, user, buckr, importFileName);
		return reader;
	}

	@Bean
	@StepScope
	public ItemStreamWriter<Inventar> inventarImportWriter(@Value("#{jobParameters['user']}") User user,
			@Value("#{jobParameters['buckr']}") Buchungskreis buckr,
			@Value("#{jobParameters['importItemType']}") ImportItemType importItemType,
			@Value("#{jobParameters['mode']}") ImportMode mode) throws ServiceException {
		var writer = new InventarPojoWriter("InventarImportWriter", serviceProvider, user, buckr, importItemType, mode);
		return writer;
	}

	@Bean
	@StepScope
	public ErrorWriter<Inventar> inventarErrorWriter(@Value("#{jobParameters['user']}") User user,
			@Value("#{jobParameters['buckr']}") Buchungskreis buckr,
			@Value("#{jobExecutionContext['errorTempFileName']}") String errorFileName) throws ServiceException {
		// The column names for the error workbook are the Rubrik names whose isBewegung is false,
		// collected in service order into a String array.
		var freifelder = serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
				.filter(ff -> !ff.isBewegung()).map(Rubrik::getRubrik).toList().toArray(new String[] {});
		var errorWriter = new InventarExcelWriter("InventarImportError", "Inventare", serviceProvider, user, buckr,
				freifelder, errorFileName);
		return errorWriter;
	}
}
