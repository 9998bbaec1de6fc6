/*
 * Builds the Spring Batch job that imports fixed assets as inventory records. A step-scoped reader
 * pages through the assets that match a stored search criterion. AnlagenInventarProcessor turns
 * each asset map into an Inventar, and InventarPojoWriter inserts it. The steps run in a fixed
 * order: prepareImportStep, then the import step, then cleanUpImportStep. Each step-scoped bean
 * gets the same job parameters 'user', 'buckr' and 'parameter', so a launcher must supply all
 * three.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.server.batch.inventare.InventarPojoWriter;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.batch.core.Job;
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
public class AnlagenImportJobConfiguration extends JobConfiguration {
	private final static String JOB="AnlagenImport";

	@Bean
	public Job anlagenImportJob(
			Step prepareImportStep,
			Step anlagenImportStep,
			Step cleanUpImportStep) {
		// The "*" transition matches every exit status of the import step, so cleanUpImportStep
		// runs even after the import fails.
		return new JobBuilder(JOB, jobRepository)
				.listener(kaiJobListener)
				.start(prepareImportStep)
				.next(anlagenImportStep)
				.on("*")
				.to(cleanUpImportStep)
				.end().build();
	}

	@Bean
	@JobScope
	public Step anlagenImportStep(
			ItemReader<Map<String, Object>> anlagenImportReader,
			ItemProcessor<Map<String, Object>, Inventar> anlagenInventarProcessor,
			ItemWriter<Inventar> anlagenImportWriter,
			@Value(value = "#{jobExecution.executionContext}") ExecutionContext executionContext) {
		// A chunk size of 1 commits each record in its own transaction, so one bad record is
		// skipped alone and never rolls back others. With a skip limit of Integer.MAX_VALUE, only
		// ImportSkipPolicy decides whether a failure is skipped. The skip listener reads the list
		// stored under "protocol" in the job execution context when this job-scoped step is
		// created, so that entry must exist before the step is built.
		return new StepBuilder(JOB+"Step", jobRepository)
				.<Map<String, Object>, Inventar>chunk(
						1, kaiTransactionManager)
				.reader(anlagenImportReader)
				.processor(anlagenInventarProcessor)
				.writer(anlagenImportWriter)
				.faultTolerant()
				.skipPolicy(new ImportSkipPolicy())
				.skipLimit(Integer.MAX_VALUE)
				.listener(kaiChunkListener)
				.listener(new ImportSkipListener(
						executionContext.get("protocol", ArrayList.class)))
				.build();
	}
	
	@Bean
	@StepScope
	public ItemStreamReader<Map<String, Object>> anlagenImportReader(
			@Value(value = "#{jobParameters['user']}") User user,
			@Value(value = "#{jobParameters['buckr']}") Buchungskreis buckr,
			@Value(value = "#{jobParameters['parameter']}") String c_parameter
	) throws JsonProcessingException, ClassNotFoundException {
		// The 'parameter' job parameter is a serialized map, and convertBatchParameter unpacks it
		// into plain Java values.
		@SuppressWarnings("unchecked")
		Map<String,Object> parameter = convertBatchParameter(objectMapper, c_parameter);
		// The search criterion is stored compressed under "suchkriterium"; it is decompressed and
		// parsed as JSON into an ordered map. The reader sorts results by "nummer".
		LinkedHashMap<String,Object> suchkriterium = objectMapper.readValue(B2Utils.decompress((String)parameter.get("suchkriterium")), LinkedHashMap.class);
		return new AnlagenReader(
				JOB+"Reader",
				serviceProvider,
				user,
				buckr,
				suchkriterium,
				List.of("nummer")
		);
	}
	
	@Bean
	@StepScope
	public ItemProcessor<Map<String, Object>, Inventar> anlagenInventarProcessor(@Value(value = "#{jobParameters['user']}") User user,
			@Value(value = "#{jobParameters['buckr']}") Buchungskreis buckr
			) throws ServiceException {
		return new AnlagenInventarProcessor(serviceProvider,kaiSSEPublisher,user,buckr);
	}
	
	@Bean
	@StepScope
	public ItemStreamWriter<Inventar> anlagenImportWriter(
			@Value(value = "#{jobParameters['user']}") User user,
			@Value(value = "#{jobParameters['buckr']}") Buchungskreis buckr,
			@Value(value = "#{jobParameters['parameter']}") String c_parameter
	) throws JsonProcessingException, ClassNotFoundException, ServiceException {			
		// The writer unpacks the same parameter map on its own, so reader and writer each parse it
		// independently.
		@SuppressWarnings("unchecked")
		Map<String,Object> parameter = convertBatchParameter(objectMapper, c_parameter);
		// Parameter auspacken
		Boolean test = (Boolean)parameter.getOrDefault("test", Boolean.FALSE);
		// Records are always written in INSERT mode. When "test" is absent it defaults to false.
		return new InventarPojoWriter(
				JOB+"Writer",
				serviceProvider,
				user,
				buckr,
				ImportMode.INSERT,
				test);
	}
}
