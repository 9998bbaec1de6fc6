/*
 * Runs one Spring Batch step that imports a maintenance package archive into a target mandant of
 * the database. execute reads the package, user and guid from the job parameters, sends a logout
 * message to the mandant and locks it. It then unpacks the zip from the dump directory into the
 * job's temporary directory and hands the extracted folder to einspielen. If the version in the
 * packaged create.sql differs from the database version, einspielen first loads the data into a
 * temporary Derby database, upgrades its schema and exports it again. It then deletes the target
 * mandant and imports the selected tables, with one listener reporting progress and checking for
 * cancellation on every dump call.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.Derby;
import de.ixnovo.halloServer.dump.ColumnChangeValues;
import de.ixnovo.halloServer.dump.DBDump;
import de.ixnovo.halloServer.dump.DBDumpListener;
import de.ixnovo.halloServer.dump.Selector;
import de.ixnovo.halloServer.dump.SelectorList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.jspecify.annotations.NonNull;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class WartungspaketImportJobProcessTasklet implements Tasklet {

    private final ServiceProvider serviceProvider;
    private final KaiSSEPublisher kaiSSEPublisher;
    /**
     * Taken once from the service provider; each use calls get() to obtain the AbstractSql the
     * version check, selector and import work on.
     */
    private final KaiSQLBean sqlBean;

    public WartungspaketImportJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
        this.serviceProvider = serviceProvider;
        this.kaiSSEPublisher = kaiSSEPublisher;
        this.sqlBean = serviceProvider.getSqlBean();
    }

    /**
     * @param stepContribution mutable state to be passed back to update the current step execution
     * @param chunkContext attributes shared between invocations but not between restarts
     * @return RepeatStatus
     */
    @Override
    public RepeatStatus execute(StepContribution stepContribution, @NonNull ChunkContext chunkContext) throws Exception {
        JobParameters jobParameters = stepContribution.getStepExecution().getJobParameters();
        // The "wartungspaket" and "user" parameters must be present; a missing one fails here with
        // NullPointerException, before any message or lock.
        Wartungspaket wp = (Wartungspaket) jobParameters.getParameter("wartungspaket").getValue();
        String guid = jobParameters.getString("guid");
        Long jeid = stepContribution.getStepExecution().getJobExecutionId();
        User user = (User) jobParameters.getParameter("user").getValue();

        // Addressed only by target mandant, with guid and the second target null, so it reaches
        // that mandant rather than one client.
        kaiSSEPublisher.publishEvent(
                null,
                null,
                wp.getTargetMandant(),
                "MESSAGE",
                "LOGOUT",
                "Benutzer \"" + user.getUserid() + "\" spielt ein Wartungspaket ein."
        );

        Mandant mandant = serviceProvider.getMandantenService().getMandant(user, wp.getTargetMandant());

        serviceProvider.getMandantenService().setSperre(user, mandant, "Benutzer \"" + user.getUserid() + "\" spielt ein Wartungspaket ein.");
        serviceProvider.getJournalService().log("SUPPGET", "IMPO", user, 0, "Wartungspaket \"" + wp.getFilename() + "\" wird eingespielt.");

        // The job execution context must already hold tmpDir; this step only reads it.
        Path tmpDir = Paths.get(stepContribution
                .getStepExecution()
                .getJobExecution().getExecutionContext()
                .getString("tmpDir"));

        // The archive path is DumpDir (default ../dump), then the target mandant, then the file
        // name, so the package has to lie in the folder of the mandant it is imported into.
        Path sourceZipFile = Paths.get(B2Parameter.getInstance().get("DumpDir", "../dump"), wp.getTargetMandant(), wp.getFilename());

        if(!Files.exists(sourceZipFile)) {
            throw new RuntimeException("Datei " + sourceZipFile + " existiert nicht.");
        }

        // A first progress event with all counts zero, sent before unpacking because extraction
        // reports no progress itself.
        kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, 0, 0, 0, "Wartungspaket wird entpackt."});
        StringBuilder sb = new StringBuilder();
        // Folder name is "Kai-", the first five characters of the version (so the version needs at
        // least five), then userid, creation time as yyyyMMdd-HHmmss, source mandant and "SPS",
        // joined by underscores; e.g. version "3.1.27" contributes "3.1.2".
        sb.append("Kai").append("-").append(wp.getVersion(), 0, 5)
                .append("_").append(wp.getUserid())
                .append("_").append(new SimpleDateFormat("yyyyMMdd'-'HHmmss").format(wp.getCreationtime().getTime()))
                .append("_").append(wp.getMandant())
                .append("_SPS")
        ;
        // Creates tmpDir/<name>/db in advance, because the FileOutputStream in entpacken does not
        // create parent folders; einspielen reads from this folder.
        Path sourceDir = Files.createDirectories(Paths.get(tmpDir.toString(), sb.toString(), "db"));
        // Entries resolve against tmpDir, so only those whose paths begin with <name>/db/ end up
        // in the folder einspielen reads.
        this.entpacken(sourceZipFile, tmpDir, jeid);
        this.einspielen(user, sourceDir, wp, new DBDumpListener() {
            @Override
            public void onProgress(String message, int processedTableCount, int totalTableCount, int processedRecordCount, int totalRecordCount) {
                // Cancellation is checked on every progress callback; the exception leaves the
                // running dump call and passes through einspielen's finally blocks.
                if(serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                    throw new JobCancelledException("Vorgang abgebrochen.");
                }
                // Forwarded only when a guid exists; processed and total table counts fill the
                // event, while record counts are dropped.
                if(guid != null) {
                    kaiSSEPublisher.publishEvent(guid, null, null, "PROGRESS", "COUNT", new Object[]{jeid, processedTableCount, 0, totalTableCount, message});
                }
            }
        });

        // postprocessing
        Application.updateAnlTab(sqlBean.get(), wp.getTargetMandant());
        Application.cleanUpPermissions(sqlBean.get());

        // Groups left out of the package are cleaned up for the target mandant after the import:
        // inventories here, photos below.
        if(!wp.isFlagInventuren()) {
            Application.cleanUpInventuren(sqlBean.get(), wp.getTargetMandant());
        }
        if(!wp.isFlagFotos()) {
            Application.cleanUpFotos(sqlBean.get(), wp.getTargetMandant());
        }

        return RepeatStatus.FINISHED;
    }

    /**
     * Extracts only .xml, .sql and .dat entries and skips all others. Each name is resolved and
     * normalized against the absolute base directory, and an entry that points outside it, e.g.
     * "../x.sql", is rejected with IOException. Cancellation is checked before each entry.
     */
    private void entpacken(Path sourceZipFile, Path sourceDir, Long jeid) throws IOException {
        try (var zis = new ZipInputStream(new FileInputStream(sourceZipFile.toFile()))) {
            var zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                if(serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
                    throw new JobCancelledException("Vorgang abgebrochen.");
                }

                if (zipEntry.getName().endsWith(".xml") || zipEntry.getName().endsWith(".sql") || zipEntry.getName().endsWith(".dat")) {
                    Path baseDir = sourceDir.toAbsolutePath().normalize();
                    Path targetFile = baseDir.resolve(zipEntry.getName()).normalize();
                    if (!targetFile.startsWith(baseDir)) {
                        throw new IOException("Ungültiger Eintrag " + zipEntry.getName() + " im Wartungspaket.");
                    }
                    // Overwrites an existing file of the same name; transferTo copies only the
                    // bytes of the current entry.
                    try (var fos = new FileOutputStream(targetFile.toFile())) {
                        zis.transferTo(fos);
                    }
                }
                zipEntry = zis.getNextEntry();
            }
        }
        catch(ZipException e) {
            // An encrypted archive shows up as a ZipException whose message begins with
            // "encrypted" and becomes a readable error; any other zip error is rethrown unchanged.
            if(e.getMessage().startsWith("encrypted")) {
                throw new RuntimeException("Die Datei ist verschlüsselt.");
            }
            throw e;
        }
    }

    /**
     * sourceDir must hold create.sql, plus .metadata.xml when conversion runs. The table list
     * comes from the package flags without column changes and drives both the export after
     * conversion and the mandant rewrite.
     */
    private void einspielen(User user, Path sourceDir, Wartungspaket wartungsPaket, DBDumpListener dbDumpListener) throws Exception {
        if(!Files.isDirectory(sourceDir)) {
            throw new IOException(sourceDir + " is kein Verzeichnis.");
        }

        Path sqlScript = Paths.get(sourceDir.toString(), "create.sql");
        // dbVersion is -1 when btfsystem is missing, so an empty database always takes the
        // conversion path.
        int scriptVersion = getDBVersionFromSqlScript(sqlScript);
        int dbVersion = getDBVersionFromDatabase(sqlBean.get());

        List<String> tableNameList = new ArrayList<>();
        SelectorList selectorList = WartungspaketSelector.createSelectorList(sqlBean.get(), wartungsPaket, null, null);
        for(Selector selector: selectorList.getAll()) {
            tableNameList.add(selector.getTableName());
        }

        // Bei einem Versionsunterschied erstellen wir zunächst eine temporäre Datenbank und spielen das Rohzeug
        // der Tabellen ein
        // danach erzeugen wir aus der Datenbank einen Auszug der ausgewählten Daten und erzeugen damit
        // eine passend aktualisierte Export-XML-Datei (falls der Versionsabgleich erforderlich war)
        if(scriptVersion != dbVersion) {
            Path dbDir = Paths.get(sourceDir.toString(), "Kai");
            // The Derby database lives in sourceDir/Kai, and the finally shuts it down even when
            // the import or export throws.
            AbstractSql sql = Derby.getInstance(dbDir.toString(), null, null, null);

            try {
                // Datendatei erstmal anlegen
                sql.checkDBVersion(sqlScript.toString(),
                        "btfsystem",
                        "dbversion",
                        false);

                // Loads the raw package data in its original schema, taking every table listed in
                // .metadata.xml rather than the flag selection.
                DBDump.executeImport(sql,
                        sourceDir.toString(),
                        DBDump.createSelectorList(sql, null, null, DBDump.createTablenameListFromMetadata(sourceDir + "/.metadata.xml")),
                        true,
                        false,
                        false,
                        Level.INFO,
                        dbDumpListener
                );

                // Datendateien löschen
                for (var datei: Objects.requireNonNull(sourceDir.toFile().listFiles())) {
                    // Only files are removed, so subfolders such as the Derby directory stay; a
                    // file that cannot be deleted stops the import.
                    if(datei.isFile() && (!datei.delete())) {
                        throw new IOException("Datei " + datei.getAbsolutePath() + " kann nicht gelöscht werden.");
                    }
                }

                // Neue Struktur anlegen
                sql.checkDBVersion(
                        B2Parameter.getInstance().get("Kai_dbScriptDir", "/db") + "/create.sql",
                        "btfsystem",
                        "dbversion",
                        false);

                // und die Daten in der neuen Struktur exportieren
                DBDump.executeExport(sql,
                        sourceDir.toString(),
                        DBDump.createSelectorList(sql, null, null, tableNameList),
                        null,
                        true,
                        true,
                        Level.WARNING,
                        dbDumpListener
                );

            } finally {
                Derby.shutdown(dbDir.toString());
            }
        }
        // nach hier: Das Einspielen kann beginnen

        // Den Fall "Einspielen in einen anderen Mandanten" abhandeln
        String newMandant = wartungsPaket.getTargetMandant();
        String oldMandant = wartungsPaket.getMandant();
        ColumnChangeValues ccv = null;
        // Example: a package from mandant "01" imported into "02" gets one rule per selected table
        // rewriting column mandant from "01" to "02"; with equal mandants ccv stays null and rows
        // are imported unchanged.
        if(newMandant != null && !oldMandant.equals(newMandant)) {
            ccv = new ColumnChangeValues();
            for(String tableName: tableNameList) {
                ccv.add(tableName,"mandant", oldMandant, newMandant);
            }
        }

        // Um wilde Verwicklungen (Bauwerke hängen an Mandanten, Stapel an Bauwerken, etc...) zu vermeiden
        // wird der Mandant komplett gelöscht und danach restored
        Mandant mandant = serviceProvider.getMandantenService().getMandant(user, newMandant);
        // The whole target mandant is deleted before the import; the finally saves the Mandant
        // fetched just before, so it exists again even if the import fails.
        serviceProvider.getMandantenService().deleteMandant(user, mandant,false, true, null);
        try {
            DBDump.executeImport(sqlBean.get(),
                    sourceDir.toString(),
                    WartungspaketSelector.createSelectorList(sqlBean.get(), wartungsPaket, null, ccv),
                    true,
                    false,
                    false,
                    Level.INFO,
                    dbDumpListener
            );
            // Clears conname, dialogtab, exporttab and importtab on every buchungskreise row of
            // the target mandant.
            if (wartungsPaket.isDeleteAnlbuVerbindung()) {
                sqlBean.get().executeUpdate("update buchungskreise set " +
                        "conname=?, dialogtab=?, exporttab=?, importtab=? " +
                        "where mandant=?", new Object[]{null, null, null, null, newMandant});
            }
        }
        finally {
            try {
                serviceProvider.getMandantenService().saveMandant(user, mandant);
            }
            catch(ServiceException e) {
                // If saving fails and the mandant is no longer found by its id, the id is cleared
                // and the save retried; a ServiceException while it still exists is swallowed.
                if(serviceProvider.getMandantenService().getMandantById(user, mandant.getId()) == null) {
                    mandant.setId(null);
                    serviceProvider.getMandantenService().saveMandant(user, mandant);
                }
            }
        }
    }

    /**
     * Reads dbversion from the first btfsystem row and returns 0 if the table is empty. The listed
     * error codes and SQL states count as a missing table and give -1; any other SQLException
     * propagates.
     */
    private int getDBVersionFromDatabase(AbstractSql sql) throws ParseException, SQLException {
        int installedVersion = 0;
        try (var rs = sql.executeQuery("select dbversion from btfsystem", null)) {
            if (rs.next()) {
                installedVersion = rs.getInt("dbversion");
            }
        }
        catch (SQLException e)	{
            // Fehler "Tabelle nicht vorhanden" bedeutet: noch keine Version installiert
            if (e.getErrorCode() == -204 ||
                    e.getErrorCode() == -206 ||
                    e.getErrorCode() == 942 ||
                    e.getErrorCode() == 17002 ||
                    e.getErrorCode() == 30000 ||
                    ((e.getSQLState() != null)
                            && (e.getSQLState().equals("S0002")
                            || (e.getSQLState().equals("42S02"))
                            || (e.getSQLState().equals("42P01"))
                            || (e.getSQLState().equals("42X05"))
                    ))
            ) {
                installedVersion = -1;
            } else {
                throw e;
            }
        }
        return installedVersion;
    }

    /**
     * Returns the number before the first colon on the last non-blank line that does not start
     * with "#"; e.g. lines "12:a" then "13:b" give 13, and an empty file gives 0. A counted line
     * without a colon makes substring throw.
     */
    private int getDBVersionFromSqlScript(Path sqlScript) throws IOException {
        int version = 0;
        try (var is = new FileInputStream(sqlScript.toFile())) {
            try (var reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)))) {
                String line = reader.readLine();
                while (line != null) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        int idx = line.indexOf(":");
                        version = Integer.parseInt(line.substring(0, idx));
                    }
                    line = reader.readLine();
                }
            }
        }
        return version;
    }
}
