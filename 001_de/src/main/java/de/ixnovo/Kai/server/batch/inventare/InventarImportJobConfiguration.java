/*
 * Defines the Spring Batch job that imports inventory data from the Excel file named by the
 * importTempFileName parameter, in three steps followed by cleanup. The prepare step counts
 * records over the inventory sheet plus one sheet per movement rubrik. The second step turns
 * Inventar rows into objects, and the third reads and writes movement values as lists. Both import
 * steps are fault tolerant: items skipped under ImportSkipPolicy go through ImportSkipListener to
 * an Excel error writer whose file name comes from the job execution context. Rubriken are split
 * by isBewegung, movement ones feeding the movement beans and the rest the inventory error writer.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ErrorWriter;
import de.ixnovo.Kai.server.batch.ImportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.ImportSkipListener;
import de.ixnovo.Kai.server.batch.ImportSkipPolicy;
import de.ixnovo.Kai.server.batch.JobConfiguration;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.spring.AnnotationHelper;

import java.util.ArrayList;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Spring Batch JOB zum Inventare-Import */
@Configuration
public class InventarImportJobConfiguration extends JobConfiguration {
    /**
     * Name under which this job's executions are kept in the JobRepository, distinct from the
     * export job's.
     */
    private static final String JOB = "InventarImport";

    @Bean
    public Job inventarImportJob(
            Step inventarImportPrepareStep, Step inventarImportStep, Step bewegungImportStep, Step cleanUpImportStep) {
        // Steps run in sequence: a prepare or inventory step that does not complete ends the job,
        // while "*" sends every outcome of the movement step, failure included, to cleanup.
        return new JobBuilder(JOB, jobRepository)
                .listener(kaiJobListener)
                .start(inventarImportPrepareStep)
                .next(inventarImportStep)
                .next(bewegungImportStep)
                .on("*").to(cleanUpImportStep)
                .end()
                .build();
    }

    /**
     * 1. Step: Vorclearen der Counters, Ermittlung des Rohdatentotals
     *
     * @return step
     */
    @Bean
    @JobScope
    public Step inventarImportPrepareStep(@Value("#{jobParameters['user']}") User user, @Value("#{jobParameters['buckr']}") Buchungskreis buckr) throws ServiceException {

        // Computed once per job execution, since the step is job-scoped, and captured by the count
        // lambda below.
        List<String> sheetNameList = new ArrayList<>();
        // The inventory sheet comes first, its name read from the Excel annotation on the Inventar
        // class.
        sheetNameList.add(AnnotationHelper.getExcelSheetName(Inventar.class));
        // Then one name per movement rubrik, the rubrik name serving as sheet name; with two
        // movement rubriken the list holds three names.
        sheetNameList.addAll(serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
                .filter(r -> r.isBewegung())
                .map(r -> r.getRubrik())
                .toList());

        // The file name is read from the parameters each time the callback runs, not when the step
        // is built; the callback counts records in that file across the listed sheets.
        return new StepBuilder("InventarImportPrepareStep", jobRepository)
                .tasklet(new ImportJobPrepareTasklet(
                        kaiSSEPublisher,
                        "INVENTAR",
                        jobParameters -> getTotalRecordCount(jobParameters.getString("importTempFileName"), sheetNameList)
                ), kaiTransactionManager)
                .build();
    }

    /**
     * 2. Step: Daten roh einlesen
     *
     * @return step
     */
    @Bean
    @JobScope
    public Step inventarImportStep(
            ItemReader<Inventar> inventarImportReader,
            ItemStreamWriter<Inventar> inventarImportWriter,
            ErrorWriter<Inventar> inventarErrorWriter
    ) {
        // With commit interval 1, a rolled-back chunk holds only the failing record.
        // ImportSkipPolicy decides per failure whether to skip, and skipped items go to
        // ImportSkipListener, which is built around inventarErrorWriter. That error writer is
        // neither the step's reader nor its writer, so .stream registers it to be opened, updated
        // and closed with the step.
        return new StepBuilder("InventarImportStep", jobRepository)
                .<Inventar, Inventar>chunk(1, kaiTransactionManager)
                .reader(inventarImportReader)
                .writer(inventarImportWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(inventarErrorWriter))
                .stream(inventarErrorWriter)
                .build();
    }

    /**
     * 3. Step: Bewegungen einlesen
     *
     * @return step
     */
    @Bean
    @JobScope
    public Step bewegungImportStep(
            ItemReader<List<BewColValue>> bewegungImportReader,
            ItemStreamWriter<List<BewColValue>> bewegungImportWriter,
            ErrorWriter<List<BewColValue>> bewegungErrorWriter
    ) {
        // Same fault-tolerant setup as the inventory step, but each item is a List<BewColValue>
        // and skipped lists go to bewegungErrorWriter.
        return new StepBuilder("InventarImportBewegungStep", jobRepository)
                .<List<BewColValue>, List<BewColValue>>chunk(1, kaiTransactionManager)
                .reader(bewegungImportReader)
                .writer(bewegungImportWriter)
                .faultTolerant()
                .skipPolicy(new ImportSkipPolicy())
                .skipLimit(Integer.MAX_VALUE)
                .listener(kaiChunkListener)
                .listener(new ImportSkipListener<>(bewegungErrorWriter))
                .stream(bewegungErrorWriter)
                .build();
    }

    /**
     * Reads Inventar rows from the same import file that the prepare step counted; unlike the
     * movement reader it gets no rubrik list.
     */
    @Bean
    @StepScope
    public ItemStreamReader<Inventar> inventarImportReader(@Value("#{jobParameters['user']}") User user,
                                                           @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                           @Value("#{jobParameters['importTempFileName']}") String importTempFileName) {
        return new InventarExcelReader("InventarImportReader", serviceProvider, user, buckr, importTempFileName);
    }

    /**
     * Step-scoped so mode binds from the running job's parameters; the movement writer receives
     * the same mode.
     */
    @Bean
    @StepScope
    public ItemStreamWriter<Inventar> inventarImportWriter(@Value("#{jobParameters['user']}") User user,
                                                           @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                           @Value("#{jobParameters['mode']}") ImportMode mode)
            throws ServiceException {

        return new InventarPojoWriter("InventarImportWriter", serviceProvider, user, buckr, mode, false);
    }

    @Bean
    @StepScope
    public ErrorWriter<Inventar> inventarErrorWriter(@Value("#{jobParameters['user']}") User user,
                                                     @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                     @Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName)
            throws ServiceException {

        // Reuses the export's Excel writer for rejected Inventar rows, here with every
        // non-movement rubrik, unsorted, and with the flag the export derives from "@GRUND" fixed
        // to true.
        return new InventarExcelWriter("InventarImportError",
                serviceProvider,
                user,
                buckr,
                serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
                        .filter(r -> !r.isBewegung())
                        .toList(),
                true,
                errorTempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamReader<List<BewColValue>> bewegungImportReader(@Value("#{jobParameters['user']}") User user,
                                                                    @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                                    @Value("#{jobParameters['importTempFileName']}") String importTempFileName)
            throws ServiceException {

        // Gets only the movement rubriken, the same subset the prepare step counted as sheets, and
        // the same import file as the inventory reader.
        return new BewegungExcelReader("InventarImportBewegungReader",
                serviceProvider,
                user,
                buckr,
                serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
                        .filter(r -> r.isBewegung())
                        .toList(),
                importTempFileName);
    }

    @Bean
    @StepScope
    public ItemStreamWriter<List<BewColValue>> bewegungImportWriter(@Value("#{jobParameters['user']}") User user,
                                                                    @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                                    @Value("#{jobParameters['mode']}") ImportMode mode)
            throws ServiceException {

        // Writes each List<BewColValue> with the same user, buckr and mode as the inventory
        // writer.
        return new BewegungPojoWriter("InventarImportBewegungWriter", serviceProvider, user, buckr, mode);
    }

    @Bean
    @StepScope
    public ErrorWriter<List<BewColValue>> bewegungErrorWriter(@Value("#{jobParameters['user']}") User user,
                                                              @Value("#{jobParameters['buckr']}") Buchungskreis buckr,
                                                              @Value("#{jobExecutionContext['errorTempFileName']}") String errorTempFileName)
            throws ServiceException {

        // Bound to the same errorTempFileName key as the inventory error writer, and given the
        // same movement rubrik subset as the movement reader.
        return new BewegungExcelWriter("InventarImportBewegungError",
                serviceProvider,
                user,
                buckr,
                serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
                        .filter(r -> r.isBewegung())
                        .toList(),
                errorTempFileName);
    }
}
