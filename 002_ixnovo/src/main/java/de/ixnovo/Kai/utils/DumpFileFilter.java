package de.ixnovo.Kai.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Findet im Dump-Verzeichnis die Datenbank-Dumps (Wartungspakete, .zip) eines Geräts (resourceID)
 * und Mandanten: Dateinamen der Form {@code <mandant>_<resourceID>_<...>.zip}.
 */
public class DumpFileFilter implements FileFilter {

    private final String prefix;

    public DumpFileFilter(String resourceID, String mandant) {
        // The trailing underscore stops device "12" from matching files of device "123". mandant
        // and resourceID must not be null.
        this.prefix = mandant.trim() + "_" + resourceID.trim() + "_";
    }

    @Override
    public boolean accept(File file) {
        // Only the extension is compared ignoring case. The prefix must match exactly.
        return file.isFile() && file.getName().startsWith(prefix) && file.getName().toLowerCase().endsWith(".zip");
    }
}
