/*
 * Sync specializes AbstractSync with three hooks: reporting progress to a B2ProgressBar, writing a
 * database dump to the dump directory, and a static entry point that runs a whole synchronisation.
 * The entry point unpacks a positional parameter array and maps the file import and export codes
 * onto download or upload. It then checks the server settings of the side being read or written,
 * runs execute, and on failure writes the root-cause message to the protocol before rethrowing.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.IB2Thread;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaSupportPackage;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SyncMode;
import de.ixnovo.Kai.utils.DumpFileFilter;
import de.ixnovo.halloServer.AbstractSql;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

public class Sync extends AbstractSync {
    protected Sync(
            ServiceProvider sourceServiceProvider,
            ServiceProvider targetServiceProvider,
            User user,
            Buchungskreis buckr,
            String resourceid,
            SyncMode mode,
            String actionCode
    ) {
        // The final argument is true only when DialogController.abgekoppelt is set and the
        // SyncBackup parameter, which defaults to "true", equals "true" ignoring case.
        super(sourceServiceProvider, targetServiceProvider, user, buckr, resourceid, mode, actionCode, (DialogController.abgekoppelt && B2Parameter.getInstance().get("SyncBackup", "true").equalsIgnoreCase("true")));
    }

    @Override
    protected void setProgressBar(
            IB2Thread sender,
            String text,
            int value,
            int maxValue
    ) {
        // A null sender already fails instanceof, and senders of any other type get no progress
        // output.
        if (sender != null && sender instanceof B2ProgressBar) {
            B2ProgressBar pb = (B2ProgressBar) sender;
            pb.setProgressRange(0, maxValue);
            pb.setProgressValue(value);
            pb.setCaption(text);
        }
    }

    @Override
    protected void dumpDatabase(
            String fileName,
            String userID,
            String resourceID,
            String mandant,
            AbstractSql sql
    ) {

        B2Parameter parameter = B2Parameter.getInstance();

        String dumpDir = parameter.get("DumpDir", "../dump");
        String logDir = parameter.get("LogDir", "../logs");
        String iniDir = parameter.get("IniDir", "../ini");
        // This limit comes from a system property rather than B2Parameter, and a non-numeric value
        // throws NumberFormatException before any file is touched.
        int maxDumpFileCount = Integer.valueOf(System.getProperty("MaxDumpFileCount", "3"));

        // dump-Dir bereinigen
        File dir = new File(dumpDir);
        // listFiles returns null when the directory is missing or unreadable, and cleanup is then
        // skipped.
        File files[] = dir.listFiles(new DumpFileFilter(resourceID, mandant));
        if (files != null && files.length >= maxDumpFileCount) {
            // nach Änderungszeitpunkt sortierte Liste erstellen
            TreeMap<String, File> fileList = new TreeMap<>();
            for (int i = 0; i < files.length; i++) {
                // The key is the modification time in milliseconds as a string, so files with an
                // identical timestamp share one key and only the last one put stays in the map.
                fileList.put("" + files[i].lastModified(), files[i]);
            }
            // Kopiere das Ergebnis in files
            files = fileList.values().toArray(new File[0]);
            // With a limit of 3 and five listed files, the entries at positions 3 and 4 of the key
            // order are deleted. Any failed delete aborts the method before a new dump is packed.
            for (int i = maxDumpFileCount; i < files.length; i++) {
                if (!files[i].delete())
                    throw new RuntimeException("Datei " + files[i].getAbsolutePath() + " kann nicht gelöscht werden.");
            }
        }

        // Datum und Uhrzeit des Dumps
        Date d = new Date();
        // Both strings are formatted from the same Date, so date and time describe one instant.
        String datum = new java.text.SimpleDateFormat("yyyyMMdd").format(d);
        String uhrzeit = new java.text.SimpleDateFormat("HHmmss").format(d);

        /* *************************************************************************************
         * Dump wird im Package gepackt
         * *************************************************************************************/
        DtaSupportPackage dtaSupportPackage = new DtaSupportPackage();
        dtaSupportPackage.manHH.mandant.fromExternalString(mandant);
        // An empty haushalt here and in targetManHH makes the package cover the whole mandant
        // rather than one Buchungskreis.
        dtaSupportPackage.manHH.haushalt.fromExternalString("");
        dtaSupportPackage.version.fromExternalString("02.03" + Methods.getImplVersion());
        dtaSupportPackage.userPKey.userid.fromExternalString(userID);
        dtaSupportPackage.resourceid.fromExternalString(resourceID);
        dtaSupportPackage.dateiname.fromExternalString(fileName);
        dtaSupportPackage.datum.setContent(datum);
        // The compact HHmmss value is rebuilt with colons, so "143005" becomes "14:30:05".
        dtaSupportPackage.uhrzeit.fromExternalString(uhrzeit.substring(0, 2) + ":" + uhrzeit.substring(2, 4) + ":" + uhrzeit.substring(4));
        dtaSupportPackage.flagInventuren.setTrue();
        dtaSupportPackage.targetManHH.mandant.fromExternalString(mandant);
        dtaSupportPackage.targetManHH.haushalt.fromExternalString("");
        SupportPackager packager = new SupportPackager(dtaSupportPackage, dumpDir, logDir, iniDir, sql, null, null);
        // run() is called directly, so packing finishes in the calling thread before dumpDatabase
        // returns.
        packager.run();
    }

    public static String sync(
            B2ProgressBar sender,
            Object[] params
    ) throws Throwable {
        // The array is positional, and a missing entry or a wrong type fails here with
        // ArrayIndexOutOfBoundsException or ClassCastException.
        ServiceProvider sourceServiceProvider = (ServiceProvider) params[0];
        ServiceProvider targetServiceProvider = (ServiceProvider) params[1];
        User user = (User) params[2];
        Buchungskreis buckr = (Buchungskreis) params[3];
        String resourceid = (String) params[4];
        SyncMode syncMode = (SyncMode) params[5];
        String actionCode = (String) params[6];
        SyncStatusListener syncStatusListener = (SyncStatusListener) params[7];

        // A file import becomes a download on a detached client and an upload otherwise, while a
        // file export is always a download. A null actionCode throws NullPointerException.
        if (actionCode.equals("!fileImport"))
            actionCode = DialogController.abgekoppelt ? "!download" : "!upload";
        else if (actionCode.equals("!fileExport"))
            actionCode = "!download";

        Sync sync = new Sync(sourceServiceProvider, targetServiceProvider, user, buckr, resourceid, syncMode, actionCode);
        sync.addSyncStatusListener(syncStatusListener);
        try {
            // A download checks the source settings and an upload checks the target settings. Any
            // other code runs without a check.
            if (actionCode.equals("!download")) {
                // Checke, ob Mandant richtig eingestellt ist.
                Methods.checkServerSettings(sourceServiceProvider);
            } else if (actionCode.equals("!upload")) {
                // Checke, ob Mandant richtig eingestellt ist.
                Methods.checkServerSettings(targetServiceProvider);
            }

            sync.execute(sender);

            return "Vorgang durchgeführt.";
        } catch (Exception e) {
            // The Sync object is created before the try block, so only failures from the settings
            // check or execute reach the protocol.
            sync.writeProtocol(B2Utils.getCause(e).getMessage());
            throw e;
        }
    }
}
