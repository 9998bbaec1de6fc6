/*
 * Abstract Spring configuration that job configurations extend: it injects the job repository,
 * data source, transaction manager, service provider, SSE publisher, listeners and ObjectMapper
 * into protected fields, and defines four job-scoped tasklet steps that prepare and clean up
 * export and import runs. Static bean methods supply the job listener, the chunk listener and a
 * resourceless transaction manager named kaiTransactionManager, which each step here registers its
 * tasklet with. Two helpers serve subclasses. getTotalRecordCount streams the matching sheets of
 * an xlsx file through a SAX handler and counts the data rows below each header row.
 * convertBatchParameter rebuilds a parameter map from a compressed JSON array of key-value pairs,
 * turning some values into typed objects or timestamps.
 */
package de.ixnovo.Kai.server.batch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.spring.AnnotationHelper;

import java.io.InputStream;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.support.transaction.ResourcelessTransactionManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Factory für Jobs und Steps
 *
 */
@Configuration
public abstract class JobConfiguration {

    /**
     * Each StepBuilder below records its step's executions in this repository.
     */
    @Autowired
    protected JobRepository jobRepository;
    @Autowired
    protected DataSource kaiDataSource;
    /**
     * The tasklet of every step defined here runs inside transactions from this manager.
     */
    @Autowired
    protected PlatformTransactionManager kaiTransactionManager;
    @Autowired
    protected ServiceProvider serviceProvider;
    @Autowired
    protected KaiSSEPublisher kaiSSEPublisher;
    @Autowired
    protected JobListener kaiJobListener;
    @Autowired
    protected ChunkListener kaiChunkListener;
    @Autowired
    protected ObjectMapper objectMapper;

    // ================ Steps ================ //

    @Bean
    @JobScope
    public Step prepareExportStep() {
        // The prepare tasklet receives the SSE publisher and a function that returns -1 for any
        // argument.
        return new StepBuilder("PrepareExportStep", jobRepository)
                .tasklet(new ExportJobPrepareTasklet(kaiSSEPublisher, jp -> -1), kaiTransactionManager)
                .build();
    }

    /**
     * Job scope builds a fresh step instance for each job execution instead of one shared
     * singleton.
     */
    @Bean
    @JobScope
    public Step prepareImportStep() {
        return new StepBuilder("PrepareImportStep", jobRepository)
                .tasklet(new ImportJobPrepareTasklet(kaiSSEPublisher, jp -> -1), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step cleanUpExportStep() {
        // The cleanup tasklets get the service provider rather than the SSE publisher.
        return new StepBuilder("CleanUpExportStep", jobRepository)
                .tasklet(new ExportJobCleanupTasklet(serviceProvider), kaiTransactionManager)
                .build();
    }

    @Bean
    @JobScope
    public Step cleanUpImportStep() {
        return new StepBuilder("CleanUpImportStep", jobRepository)
                .tasklet(new ImportJobCleanupTasklet(serviceProvider), kaiTransactionManager)
                .build();
    }

    // The three beans below are static: every job configuration autowires them, so they must not
    // need an instance of the configuration that defines them.
    @Bean
    public static JobListener kaiJobListener(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        return new JobListener(serviceProvider, kaiSSEPublisher);
    }

    @Bean
    public static ChunkListener kaiChunkListener(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        return new ChunkListener(serviceProvider, kaiSSEPublisher);
    }

    @Bean(name = "kaiTransactionManager")
    public static PlatformTransactionManager kaiTransactionManager() {
        // Commits and rollbacks through this manager touch no database resource, so step
        // transactions never undo writes made through kaiDataSource.
        return new ResourcelessTransactionManager();
    }

    /**
     * Ermittle die Gesamtanzahl der Datenzeilen.
     * <p>
     * HINWEISE:
     * <p>
     * XSSF parst die xlsx Datei. Die Spaltüberschrift liegt in der 1. Zeile.
     * Es muss die Anzahl der Zeilen (row) mit den Werten aus den Daten ermittelt werden.
     *
     * @param importTempFileName - Name der Import-Datei
     * @return Anzahl der Zeilen
     * @throws Exception
     */
    protected int getTotalRecordCount(String importTempFileName, Class<?>... sheetClasses) throws Exception {
        // Each class is turned into its sheet name through its annotation before delegating; with
        // no classes the list is empty and the count is 0.
        return getTotalRecordCount(importTempFileName, Arrays.stream(sheetClasses).map(AnnotationHelper::getExcelSheetName).toList());
    }

    /**
     * Ermittle die Gesamtanzahl der Datenzeilen.
     * <p>
     * HINWEISE:
     * <p>
     * XSSF parst die xlsx Datei. Die Spaltüberschrift liegt in der 1. Zeile.
     * Es muss die Anzahl der Zeilen (row) mit den Werten aus den Daten ermittelt werden.
     *
     * @param importTempFileName - Name der Import-Datei
     * @return Anzahl der Zeilen
     * @throws Exception
     */
    protected int getTotalRecordCount(String importTempFileName, List<String> sheetNames) throws Exception {
        // A one-element array lets the anonymous handler increment the count, because locals
        // captured by inner classes must be effectively final.
        int[] totalRecordCount = new int[1];
        // Lesen aus Excel-xlsx
        try (OPCPackage opcPackage = OPCPackage.open(importTempFileName)) {
            XSSFReader xssfReader = new XSSFReader(opcPackage);
            Iterator<InputStream> sheets = xssfReader.getSheetsData();
            // The cast is needed for getSheetName; if the iterator were not a SheetIterator, no
            // sheet would be read and the result would be 0.
            if (sheets instanceof XSSFReader.SheetIterator ) {
                XSSFReader.SheetIterator sheetiterator = (XSSFReader.SheetIterator) sheets;
                while (sheetiterator.hasNext()) {
                    // The sheet stream is closed after each iteration, whether or not its name
                    // matched.
                    try (InputStream is = sheetiterator.next()) {
                        // List.contains compares with equals, so sheet names must match exactly,
                        // including case.
                        if (sheetNames.contains(sheetiterator.getSheetName())) {
                            SAXParserFactory factory = SAXParserFactory.newInstance();
                            // With this feature set, the parser rejects any sheet XML that
                            // contains a DOCTYPE declaration.
                            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            SAXParser saxParser = factory.newSAXParser();
                            saxParser.parse(is, new DefaultHandler() {
                                // firstRow belongs to one handler, and each matching sheet gets
                                // its own, so each sheet's header row is skipped: sheets with 11
                                // and 6 row elements give 10 + 5 = 15.
                                private boolean firstRow = true;

                                @Override
                                public void startElement(String uri, String localName, String name, Attributes attributes)
                                        throws SAXException {
                                    // Only the qualified name is compared, so a row element
                                    // written with a namespace prefix would not be counted.
                                    if (name.equals("row")) {
                                        // Ignoriere die Kopfzeile mit Spaltüberschriften
                                        if (firstRow) {
                                            firstRow = false;
                                        } else {
                                            totalRecordCount[0]++;
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
        return totalRecordCount[0];
    }

    /**
     * Hebe zum Starten gespeicherte Job-Parameter-Konfiguration
     * auf.
     *
     * @param objectMapper ObjectMapper
     * @param parameter  Parameter-Konfiguration
     * @return Konfiguration
     * @throws JsonMappingException
     * @throws JsonProcessingException
     * @throws ClassNotFoundException
     */
    public static Map<String, Object> convertBatchParameter(ObjectMapper objectMapper, String parameter) throws JsonMappingException, JsonProcessingException, ClassNotFoundException {
        Map<String, Object> result = new HashMap<>();
        // A null parameter yields an empty map.
        if (parameter != null) {
            // The string is decompressed first, then read as an array of [key, value] pairs.
            Object[][] pa = objectMapper.readValue(B2Utils.decompress(parameter), Object[][].class);
            for (Object[] kv : pa) {
                Object value = kv[1];
                // A key such as "a.b.Filter.class" loses its 6-character suffix, and the JSON text
                // in the value is read into an instance of class a.b.Filter.
                if (kv[0].toString().endsWith(".class")) {
                    String classname = kv[0].toString().substring(0, kv[0].toString().length()-6);
                    value = objectMapper.readValue(kv[1].toString(), Class.forName(classname));
                } else if (kv[0].toString().endsWith("date")) {
                    try {
                        value = Timestamp.from(Instant.parse(kv[1].toString()));
                    } catch (DateTimeParseException e) {
                        // Nicht parsen :-)
                    }
                }
                // The key is stored unchanged, including any ".class" suffix, and a later pair
                // with the same key replaces the earlier one.
                result.put(kv[0].toString(), value);
            }
        }
        return result;
    }

}
