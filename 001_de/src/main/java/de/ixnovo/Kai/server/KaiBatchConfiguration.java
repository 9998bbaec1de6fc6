/*
 * Configures Spring Batch to run on the Kai database. kaiDataSource is built from the JDBC URL of
 * sqlBean.get() plus optional credentials from B2Parameter, and the schema initializer,
 * getDataSource and getTransactionManager all use that bean. The inherited job launcher runs jobs
 * on the task executor returned here, so each job gets a thread of its own. The conversion service
 * gains a JSON converter for job parameters whose type lies under de.ixnovo. A trigger task
 * deletes old batch jobs, and it rereads its cron schedule and maximum age from B2Parameter each
 * time it is evaluated.
 */
package de.ixnovo.Kai.server;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.batch.core.configuration.BatchConfigurationException;
import org.springframework.batch.core.configuration.support.DefaultBatchConfiguration;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.batch.BatchDataSourceScriptDatabaseInitializer;
import org.springframework.boot.autoconfigure.batch.BatchProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.sql.init.DatabaseInitializationMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;
import org.springframework.core.convert.support.ConfigurableConversionService;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.jdbc.support.JdbcTransactionManager;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Spring Batch des Servers: die Datenquelle kaiDataSource auf der Kai-Datenbank, das
 * JobRepository darauf (die BATCH_*-Tabellen werden bei Bedarf angelegt; Job-Parameter der
 * Kai-Typen wie User, Buchungskreis, Suchkriterium werden als JSON gespeichert), der
 * asynchrone kaiJobLauncher und das zeitgesteuerte Löschen alter Jobs
 * (batchjob.purge.schedule, batchjob.purge.maxage).
 */
@Configuration
@EnableScheduling
public class KaiBatchConfiguration extends DefaultBatchConfiguration implements SchedulingConfigurer {

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Default maximum age in milliseconds, used only when B2Parameter holds no
     * batchjob.purge.maxage: 604800000 ms = 7 × 24 × 3600 × 1000, i.e. 7 days.
     */
    @Value("${batchjob.purge.maxage:604800000}")
    private long batchJobPurgeMaxAge;

    @Value("${batchjob.purge.schedule:@daily}")
    private String batchJobPurgeSchedule;

    /**
     * Created lazily by getTransactionManager and then reused, so every caller shares one manager
     * on the Kai data source.
     */
    private PlatformTransactionManager transactionManager;

    /**
     * Built once by getConversionService and then kept, so the JSON converter is registered a
     * single time.
     */
    private ConfigurableConversionService conversionService;

    @Autowired
    private KaiSQLBean sqlBean;

    /**
     * Datenquelle auf der Datenbank des KaiSQLBean (dieselbe JDBC-URL).
     */
    @Bean
    public DataSource kaiDataSource() throws DatabaseException {
        // Username and password are set only when the parameters exist; otherwise the builder
        // leaves them unset and relies on the URL alone.
        DataSourceBuilder<?> builder = DataSourceBuilder.create().url(sqlBean.get().getUrl());
        if (B2Parameter.getInstance().get("Kai_dbUser") != null)
            builder.username(B2Parameter.getInstance().get("Kai_dbUser"));
        if (B2Parameter.getInstance().get("Kai_dbPassword") != null)
            builder.password(B2Parameter.getInstance().get("Kai_dbPassword"));
        return builder.build();
    }

    /**
     * Legt die Tabellen des JobRepository an, falls sie fehlen.
     */
    @Bean
    public BatchDataSourceScriptDatabaseInitializer kaiBatchSchemaInitializer() throws DatabaseException {
        BatchProperties.Jdbc jdbc = new BatchProperties.Jdbc();
        // ALWAYS makes the initializer run the Spring Batch schema script against this
        // non-embedded database instead of only against embedded ones.
        jdbc.setInitializeSchema(DatabaseInitializationMode.ALWAYS);
        return new BatchDataSourceScriptDatabaseInitializer(kaiDataSource(), jdbc);
    }

    /** Der Launcher der Jobs (BatchServiceImpl: kaiJobLauncher), asynchron über getTaskExecutor() */
    @Override
    @Bean(name = {"jobLauncher", "kaiJobLauncher"})
    public JobLauncher jobLauncher(JobRepository jobRepository) throws BatchConfigurationException {
        // Delegates to DefaultBatchConfiguration, which builds the launcher with
        // getTaskExecutor(); the second bean name lets code inject it as kaiJobLauncher.
        return super.jobLauncher(jobRepository);
    }

    @Override
    protected DataSource getDataSource() {
        // Returns the container's kaiDataSource bean, so the JobRepository, the transaction
        // manager and the schema initializer all work on the same database.
        return applicationContext.getBean("kaiDataSource", DataSource.class);
    }

    @Override
    protected synchronized PlatformTransactionManager getTransactionManager() {
        // synchronized together with the null check ensures that only one JdbcTransactionManager
        // is ever created, even if several threads ask for it during startup.
        if (transactionManager == null)
            transactionManager = new JdbcTransactionManager(getDataSource());
        return transactionManager;
    }

    /** Jobs laufen asynchron: der Start liefert sofort die JobExecution */
    @Override
    protected TaskExecutor getTaskExecutor() {
        // A new SimpleAsyncTaskExecutor on each call; it starts a fresh thread per task, named
        // with the prefix KaiBatch-, and no pool or limit is set here.
        return new SimpleAsyncTaskExecutor("KaiBatch-");
    }

    @Override
    protected synchronized ConfigurableConversionService getConversionService() {
        if (conversionService == null) {
            // Starts from the default service of DefaultBatchConfiguration so that its built-in
            // converters are kept.
            conversionService = super.getConversionService();
            // The injected mapper is copied, so the NON_NULL setting, which drops null properties
            // from the stored JSON, does not change the shared ObjectMapper.
            conversionService.addConverter(new JsonParameterConverter(objectMapper.copy().setSerializationInclusion(JsonInclude.Include.NON_NULL)));
        }
        return conversionService;
    }

    /**
     * Zeitgesteuertes Löschen alter Jobs. Zeitplan und Alter werden bei jeder Ausführung neu aus den
     * Parametern gelesen, damit Änderungen (BatchController.setJobSettings) wirken.
     */
    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.addTriggerTask(() -> {
            try {
                // The parameter wins over the @Value default. Example: with 604800000 and a run at
                // time t, t minus 7 days is passed as the cut-off date. A non-numeric value makes
                // parseLong throw, and the catch below logs it.
                long maxAge = Long.parseLong(B2Parameter.getInstance().get("batchjob.purge.maxage", Long.toString(batchJobPurgeMaxAge)).trim());
                Integer count = serviceProvider.getBatchService().deleteAllBatchJobs(new Date(System.currentTimeMillis() - maxAge));
                B2Protocol.getInstance().info("Alte Batch-Jobs gelöscht: " + count);
            } catch (Throwable t) {
                // Catching Throwable ensures that a failing purge is only logged and never
                // propagates out of the task.
                B2Protocol.getInstance().error(t);
            }
        }, triggerContext -> {
            // Evaluated to compute each next run: the next cron time after the last completion, or
            // after now when there is none yet, in the system time zone. An invalid expression
            // makes parse throw here.
            CronExpression cron = CronExpression.parse(B2Parameter.getInstance().get("batchjob.purge.schedule", batchJobPurgeSchedule).trim());
            Instant last = triggerContext.lastCompletion();
            return cron.next((last == null ? Instant.now() : last).atZone(ZoneId.systemDefault())).toInstant();
        });
    }

    /**
     * Speichert Job-Parameter der Kai-Typen (de.ixnovo.*) als JSON und liest sie wieder.
     */
    private static class JsonParameterConverter implements ConditionalGenericConverter {
        private final ObjectMapper mapper;

        JsonParameterConverter(ObjectMapper mapper) {
            this.mapper = mapper;
        }

        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            // Registered for both directions, Object to String when a parameter is stored and
            // String to Object when it is read; matches narrows this to the Kai types.
            return Set.of(new ConvertiblePair(Object.class, String.class), new ConvertiblePair(String.class, Object.class));
        }

        @Override
        public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
            // A String target means the parameter is being stored, so the Kai type is the source;
            // otherwise it is being read and the Kai type is the target. Example: User to String
            // tests User. Enums do not match and are left to the other converters.
            TypeDescriptor kaiType = String.class.equals(targetType.getType()) ? sourceType : targetType;
            return kaiType.getType().getName().startsWith("de.ixnovo.") && !kaiType.getType().isEnum();
        }

        @Override
        public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
            // A null parameter stays null without going through Jackson.
            if (source == null)
                return null;
            try {
                if (String.class.equals(targetType.getType()))
                    return mapper.writeValueAsString(source);
                // Reads into the raw target class; generic type arguments of the target are not
                // used.
                return mapper.readValue((String) source, targetType.getType());
            } catch (Exception e) {
                // Any Jackson failure becomes an IllegalArgumentException that names the target
                // type and keeps the cause.
                throw new IllegalArgumentException("Job-Parameter " + targetType + " nicht umsetzbar", e);
            }
        }
    }
}
