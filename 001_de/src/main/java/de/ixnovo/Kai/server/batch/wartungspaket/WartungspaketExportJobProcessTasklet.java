/*
 * Runs as the middle step of the export job and reads the "tmpDir" that the prepare step stored in
 * the job execution context. It fills in the package description from the server version, the user
 * and a timestamp, and builds the folder name from them. It then copies create.sql and dumps the
 * Mandant's tables into the db folder under tmpDir. Properties, dump and the optional log and ini
 * files are packed into a zip, which is moved into the Mandant's dump directory, and its file name
 * is set on the Wartungspaket. Progress goes out through the SSE publisher, and the dump listener
 * lets a cancel request stop the export.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.dump.ColumnFilterValues;
import de.ixnovo.halloServer.dump.DBDump;
import de.ixnovo.halloServer.dump.DBDumpListener;
import de.ixnovo.halloServer.dump.Selector;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jspecify.annotations.NonNull;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Writes the data of a Mandant into a maintenance package: a zip file in DumpDir/&lt;Mandant&gt;
 * holding the folder "Kai-&lt;version&gt;_&lt;userid&gt;_&lt;time&gt;_&lt;Mandant&gt;_SPS" with the description
 * "inhalt.properties", the table dump and create.sql in "db" and, if chosen, log and config files.
 * WartungspaketImportJobProcessTasklet reads it back.
 */
public class WartungspaketExportJobProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    /**
     * Fetched from the service provider once, when the tasklet is built.
     */
    private final KaiSQLBean sqlBean;

    public WartungspaketExportJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.sqlBean = serviceProvider.getSqlBean();
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, @NonNull ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
        // The "wartungspaket" and "user" parameters hold objects rather than plain values, so they
        // are cast. A missing parameter makes getParameter return null, and this line then throws
        // a NullPointerException.
        Wartungspaket wp = (Wartungspaket) jobParameters.getParameter("wartungspaket").getValue();
        String guid = jobParameters.getString("guid");
        Long jeid = stepContribution.getStepExecution().getJobExecutionId();
        User user = (User) jobParameters.getParameter("user").getValue();

        // Written by the prepare step of the same job execution.
        Path tmpDir = Paths.get(stepContribution
                .getStepExecution()
                .getJobExecution().getExecutionContext()
                .getString("tmpDir"));

        // The description of the package; the import builds the folder name from the same values.
        wp.setVersion(serviceProvider.getServerInfoService().getServerInfo3(user, null).getVersion());
        wp.setUserid(user.getUserid());
        // Milliseconds are cut to whole seconds, for example 1700000000123 becomes 1700000000000,
        // matching the second precision of the folder name and the Uhrzeit property.
        wp.setCreationtime(new Timestamp(System.currentTimeMillis() / 1000L * 1000L));
        StringBuilder sb = new StringBuilder();
        // append(version, 0, 5) takes the first five characters of the version, so a version
        // shorter than five characters throws IndexOutOfBoundsException. For example, version
        // "1.2.34", user "adm" and Mandant "M1" give "Kai-1.2.3_adm_yyyyMMdd-HHmmss_M1_SPS".
        sb.append("Kai").append("-").append(wp.getVersion(), 0, 5)
                .append("_").append(wp.getUserid())
                .append("_").append(new SimpleDateFormat("yyyyMMdd'-'HHmmss").format(wp.getCreationtime().getTime()))
                .append("_").append(wp.getMandant())
                .append("_SPS")
        ;
        String folder = sb.toString();
        // createDirectories also creates tmpDir/folder itself; create.sql and the table dump both
        // go into its db subfolder.
        Path sourceDir = Files.createDirectories(Paths.get(tmpDir.toString(), folder, "db"));

        serviceProvider.getJournalService().log("SUPPGET", "EXPO", user, 0, "Wartungspaket f\u00fcr Mandant \"" + wp.getMandant() + "\" wird erstellt.");
        // All counters are zero here. The listener below sends the processed and total table
        // counts in the second and fourth slots of the same array.
        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, 0, 0, 0, "Wartungspaket wird erstellt."});

        // create.sql tells the importing side the schema version of the data.
        String createSql = B2Parameter.getInstance().get("Kai_dbScriptDir", "/db") + "/create.sql";
        // A file at that path on disk wins. Otherwise the same path is looked up as a classpath
        // resource, where the default "/db" makes it an absolute resource name.
        try (InputStream is = Files.exists(Paths.get(createSql)) ? Files.newInputStream(Paths.get(createSql))
                : WartungspaketExportJobProcessTasklet.class.getResourceAsStream(createSql)) {
            // getResourceAsStream returns null for a missing resource rather than throwing, hence
            // the explicit check.
            if (is == null)
                throw new IOException("Datei " + createSql + " existiert nicht.");
            // Files.copy without options throws if the target already exists; the db folder is new
            // at this point.
            Files.copy(is, sourceDir.resolve("create.sql"));
        }

        // Only the rows of the package's Mandant are exported.
        ColumnFilterValues cfv = new ColumnFilterValues();
        // The selector list is built twice. The first pass, without filters, only supplies the
        // table names. The second pass, with the filter map, restricts each table on its "mandant"
        // column.
        for (Selector selector : WartungspaketSelector.createSelectorList(sqlBean.get(), wp, null, null).getAll()) {
            cfv.add(selector.getTableName(), "mandant", wp.getMandant());
        }
        DBDump.executeExport(sqlBean.get(),
                sourceDir.toString(),
                WartungspaketSelector.createSelectorList(sqlBean.get(), wp, cfv, null),
                null,
                true,
                true,
                Level.WARNING,
                new DBDumpListener() {
                    @Override
                    public void onProgress(String message, int processedTableCount, int totalTableCount, int processedRecordCount, int totalRecordCount) {
                        // Cancellation is polled on every progress callback and signalled by
                        // throwing JobCancelledException from inside the dump. If it reaches
                        // execute, the step fails and the job's "*" transition still runs cleanup.
                        if (serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                            throw new JobCancelledException("Vorgang abgebrochen.");
                        }
                        if (guid != null) {
                            kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, processedTableCount, 0, totalTableCount, message});
                        }
                    }
                });

        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, 0, 0, 0, "Wartungspaket wird gepackt."});
        // The zip is built in the temp directory and moved into the dump directory when complete,
        // so the package list never shows a half written file.
        Path tmpZipFile = Paths.get(tmpDir.toString(), folder + ".zip");
        // try-with-resources closes the zip before the move below, so the moved file is complete.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmpZipFile.toFile()))) {
            Properties properties = new Properties();
            properties.setProperty("Mandant", wp.getMandant());
            // Properties rejects null values, so the optional Buchungskreis and comment are stored
            // as empty strings.
            properties.setProperty("Buchungskreis", wp.getBuckr() == null ? "" : wp.getBuckr());
            properties.setProperty("Version", wp.getVersion());
            properties.setProperty("Ersteller", wp.getUserid());
            properties.setProperty("Kommentar", wp.getComment() == null ? "" : wp.getComment());
            properties.setProperty("Datum", Const.SDF_ddMMyyyy.format(wp.getCreationtime()));
            properties.setProperty("Uhrzeit", new SimpleDateFormat("HH:mm:ss").format(wp.getCreationtime()));
            properties.setProperty("Konfiguration", Boolean.toString(wp.isFlagConfig()));
            properties.setProperty("Logdateien", Boolean.toString(wp.isFlagLogfiles()));
            properties.setProperty("Stammdaten", Boolean.toString(wp.isFlagStammdaten()));
            properties.setProperty("Inventare", Boolean.toString(wp.isFlagInventare()));
            properties.setProperty("Fotos", Boolean.toString(wp.isFlagFotos()));
            properties.setProperty("Historie", Boolean.toString(wp.isFlagHistorie()));
            properties.setProperty("Inventuren", Boolean.toString(wp.isFlagInventuren()));
            properties.setProperty("Ereignisprotokoll", Boolean.toString(wp.isFlagEreignisprotokoll()));
            properties.setProperty("Benutzer", Boolean.toString(wp.isFlagBenutzer()));
            properties.setProperty("Berechtigungen", Boolean.toString(wp.isFlagBerechtigungen()));
            // Every entry path starts with the folder name, so unpacking yields a single top-level
            // folder.
            zos.putNextEntry(new ZipEntry(folder + "/inhalt.properties"));
            // store writes through the zip stream without closing it; closeEntry then ends the
            // entry so the next one can start.
            properties.store(zos, "Wartungspaket");
            zos.closeEntry();

            // With ohneDump false, every file of the db folder, dump files included, goes under
            // "folder/db/".
            packen(zos, sourceDir, folder + "/db/", false);
            if (wp.isFlagLogfiles())
                packen(zos, Paths.get(B2Parameter.getInstance().get("LogDir", "../logs")), folder + "/logs/", true);
            if (wp.isFlagConfig())
                packen(zos, Paths.get(B2Parameter.getInstance().get("IniDir", "../ini")), folder + "/ini/", true);
        }

        // The Mandant name is trimmed for the directory, so "M1 " and "M1" share DumpDir/M1.
        Path targetDir = Files.createDirectories(Paths.get(B2Parameter.getInstance().get("DumpDir", "../dump"), wp.getMandant().trim()));
        // Files.move without options throws FileAlreadyExistsException if a package of that name
        // is already there. For example, two exports by the same user for the same Mandant within
        // one second produce the same name.
        Path zipFile = Files.move(tmpZipFile, targetDir.resolve(tmpZipFile.getFileName()));
        // The name is stored on the Wartungspaket taken from the job parameters and is used in the
        // journal entry below.
        wp.setFilename(zipFile.getFileName().toString());

        serviceProvider.getJournalService().log("SUPPGET", "EXPO", user, 0, "Wartungspaket \"" + wp.getFilename() + "\" erstellt.");

        return RepeatStatus.FINISHED;
    }

    /**
     * Adds the files of a directory (not its subdirectories) under the given entry prefix; a
     * missing directory adds nothing. The import unpacks every .xml, .sql and .dat entry into the
     * "db" folder only, so outside "db" (ohneDump) such files are left out.
     */
    private void packen(ZipOutputStream zos, Path dir, String prefix, boolean ohneDump) throws IOException {
        if (!Files.isDirectory(dir))
            return;
        List<Path> files;
        // The stream from Files.list holds the directory open until closed. Only regular files
        // pass the filter.
        try (Stream<Path> stream = Files.list(dir)) {
            files = stream.filter(Files::isRegularFile)
                    .filter(f -> !ohneDump || !f.toString().matches(".*\\.(xml|sql|dat)"))
                    .sorted().toList();
        }
        for (Path file : files) {
            zos.putNextEntry(new ZipEntry(prefix + file.getFileName()));
            // Files.copy(Path, OutputStream) leaves the zip stream open, so later entries can
            // follow.
            Files.copy(file, zos);
            zos.closeEntry();
        }
    }
}
