/*
 * Builds a support package zip from the local database and the log and configuration folders, and
 * reads package descriptions back from existing zip files. `run` calls `pack`, which fills in a
 * missing date and time and derives the folder name. `pack` then dumps the mandant's rows into a
 * temporary `db` directory, writes the zip in that temporary directory and moves it to the target.
 * It also writes the chosen file name and size back into the passed `DtaSupportPackage`. Three
 * static readers describe an existing zip: from its `inhalt.properties`, from a name matching
 * `OLD_STYLE` plus its entry names, or from file attributes alone.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.IB2Thread;
import de.ixnovo.Kai.data.DtaSupportPackage;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.batch.wartungspaket.WartungspaketSelector;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.dump.ColumnFilterValues;
import de.ixnovo.halloServer.dump.DBDump;
import de.ixnovo.halloServer.dump.DBDumpListener;
import de.ixnovo.halloServer.dump.Selector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Erstellt ein Wartungspaket (zip) aus der lokalen Datenbank und den Log- und Konfigurationsdateien,
 * im selben Aufbau wie der Export des Servers (WartungspaketExportJobProcessTasklet): ein Ordner
 * "Kai-&lt;Version&gt;_&lt;Benutzer&gt;_&lt;Zeit&gt;_&lt;Mandant&gt;_SPS" mit inhalt.properties, db/ (create.sql und
 * Tabellen-Dump), logs/ und ini/. Ist im Paket ein Dateiname gesetzt, wird die Datei unter diesem
 * Namen im Dump-Verzeichnis abgelegt, sonst in DumpDir/&lt;Mandant&gt;.
 * Dazu das Lesen der Beschreibung aus einer Paketdatei.
 */
public class SupportPackager implements Runnable {

	/**
	 * Matches a whole file name, ignoring case, in the form version, user, eight-digit date, dash,
	 * six-digit time and mandant, ending in `_SPS.zip`; groups 1 to 5 hold these parts in that
	 * order.
	 */
	private static final Pattern OLD_STYLE = Pattern.compile("Kai-(.+)_(.+)_(\\d{8})-(\\d{6})_(.+)_SPS\\.zip", Pattern.CASE_INSENSITIVE);

	/**
	 * Input description, which `pack` also writes back into: date and time when they were empty,
	 * the file name when none was given, and the final size.
	 */
	private final DtaSupportPackage dtaSupportPackage;
	/**
	 * Base directory for the finished zip, either directly or in a subdirectory named after the
	 * mandant.
	 */
	private final String dumpDir;
	private final String logDir;
	private final String iniDir;
	private final AbstractSql sql;
	private final IB2Thread sender;
	private final DBDumpListener listener;

	/**
	 * @param sender   zum Abbrechen (oder null)
	 * @param listener Fortschritt des Datenbank-Dumps (oder null)
	 */
	public SupportPackager(DtaSupportPackage dtaSupportPackage, String dumpDir, String logDir, String iniDir, AbstractSql sql, IB2Thread sender,
			DBDumpListener listener) {
		this.dtaSupportPackage = dtaSupportPackage;
		this.dumpDir = dumpDir;
		this.logDir = logDir;
		this.iniDir = iniDir;
		this.sql = sql;
		this.sender = sender;
		this.listener = listener;
	}

	@Override
	public void run() {
		// A `RuntimeException` such as the cancellation thrown from the progress callback is
		// passed on unchanged; only checked exceptions are wrapped with a message.
		try {
			pack();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Wartungspaket kann nicht erstellt werden: " + e.getMessage(), e);
		}
	}

	private void pack() throws Exception {
		DtaSupportPackage p = dtaSupportPackage;
		// All text fields are trimmed before use, so stray spaces never reach the folder name or
		// the properties.
		String mandant = p.manHH.mandant.getContent().trim();
		String userid = p.userPKey.userid.getContent().trim();
		String version = p.version.getContent().trim();
		String datum = p.datum.getContent().trim();
		// Colons are removed so a time like 14:05:09 becomes 140509 for the folder name.
		String uhrzeit = p.uhrzeit.getContent().trim().replace(":", "");
		// If either the date or the time is missing, both are replaced by the same current moment,
		// and both are written back into the package so the stored description matches the folder
		// name.
		if (datum.isEmpty() || uhrzeit.isEmpty()) {
			Date d = new Date();
			datum = new SimpleDateFormat("yyyyMMdd").format(d);
			uhrzeit = new SimpleDateFormat("HHmmss").format(d);
			p.datum.setContent(datum);
			p.uhrzeit.fromExternalString(new SimpleDateFormat("HH:mm:ss").format(d));
		}
		// Only the first five characters of the version are used, so "3.10.2" yields
		// "Kai-3.10._…"; a shorter version is taken whole.
		String folder = "Kai-" + version.substring(0, Math.min(5, version.length())) + "_" + userid + "_" + datum + "-" + uhrzeit + "_" + mandant
				+ "_SPS";

		// Carries the mandant and the eight content flags to `WartungspaketSelector`, which
		// decides from them which tables are exported.
		Wartungspaket wp = new Wartungspaket();
		wp.setMandant(mandant);
		wp.setFlagStammdaten(p.flagStammdaten.isTrue());
		wp.setFlagInventare(p.flagInventare.isTrue());
		wp.setFlagFotos(p.flagFotos.isTrue());
		wp.setFlagHistorie(p.flagHistorie.isTrue());
		wp.setFlagInventuren(p.flagInventuren.isTrue());
		wp.setFlagEreignisprotokoll(p.flagJournal.isTrue());
		wp.setFlagBenutzer(p.flagBenutzer.isTrue());
		wp.setFlagBerechtigungen(p.flagBerechtigungen.isTrue());

		// Everything is staged in a fresh temporary directory, which the finally block removes
		// whether packing succeeds or fails.
		Path tmpDir = Files.createTempDirectory("KaiSPS");
		try {
			Path dbDir = Files.createDirectories(tmpDir.resolve(folder).resolve("db"));

			// create.sql nennt der einspielenden Seite die Version der Datenbank.
			String createSql = B2Parameter.getInstance().get("Kai_dbScriptDir", "/db") + "/create.sql";
			// A file at the configured path wins; otherwise the same path is looked up as a
			// classpath resource, e.g. with the default "/db" both tries use "/db/create.sql".
			try (InputStream is = Files.exists(Paths.get(createSql)) ? Files.newInputStream(Paths.get(createSql))
					: SupportPackager.class.getResourceAsStream(createSql)) {
				// `getResourceAsStream` returns null when the resource is absent, so neither
				// source existing ends here with an `IOException`.
				if (is == null)
					throw new IOException("Datei " + createSql + " existiert nicht.");
				Files.copy(is, dbDir.resolve("create.sql"));
			}

			// nur die Sätze des Mandanten
			ColumnFilterValues cfv = new ColumnFilterValues();
			// The selector list is built once without a filter only to learn the table names; each
			// table gets a filter on its "mandant" column with the current mandant, and the
			// second, filtered list drives the export.
			for (Selector selector : WartungspaketSelector.createSelectorList(sql, wp, null, null).getAll())
				cfv.add(selector.getTableName(), "mandant", mandant);
			DBDump.executeExport(sql, dbDir.toString(), WartungspaketSelector.createSelectorList(sql, wp, cfv, null), null, true, true,
					Level.INFO, new DBDumpListener() {
						@Override
						public void onProgress(String message, int processedTableCount, int totalTableCount, int processedRecordCount,
								int totalRecordCount) {
							// Cancellation is signalled by throwing from inside the progress
							// callback; the check runs on every progress report, before the outer
							// listener is told.
							if (sender != null && sender.isCancelled())
								throw new RuntimeException("Vorgang abgebrochen.");
							if (listener != null)
								listener.onProgress(message, processedTableCount, totalTableCount, processedRecordCount, totalRecordCount);
						}
					});

			File target;
			// Without a given name the zip goes to dumpDir/<mandant>/<folder>.zip, and only the
			// bare file name is stored back in the package. A given name is resolved directly
			// against dumpDir.
			if (p.dateiname.getContent().trim().isEmpty()) {
				target = new File(new File(dumpDir, mandant), folder + ".zip");
				p.dateiname.fromExternalString(target.getName());
			} else {
				target = new File(dumpDir, p.dateiname.getContent().trim());
			}
			// The parent directories are created first, since `Files.move` below fails if the
			// target directory does not exist.
			Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());

			// erst im temporären Verzeichnis packen, dann verschieben (keine halben Dateien)
			Path tmpZip = tmpDir.resolve(folder + ".zip");
			try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmpZip.toFile()))) {
				Properties properties = new Properties();
				properties.setProperty("Mandant", mandant);
				properties.setProperty("Buchungskreis", p.manHH.haushalt.getContent().trim());
				properties.setProperty("Version", version);
				properties.setProperty("Ersteller", userid);
				properties.setProperty("Kommentar", p.kommentar.getContent().trim());
				// The date is stored in its external form and the time as raw content;
				// `createDtaSupportPackageFromZip` reads both back through `fromExternalString`.
				properties.setProperty("Datum", p.datum.toExternalString());
				properties.setProperty("Uhrzeit", p.uhrzeit.getContent().trim());
				properties.setProperty("Ressource", p.resourceid.getContent().trim());
				properties.setProperty("Konfiguration", Boolean.toString(p.flagConfig.isTrue()));
				properties.setProperty("Logdateien", Boolean.toString(p.flagLogfiles.isTrue()));
				properties.setProperty("Stammdaten", Boolean.toString(wp.isFlagStammdaten()));
				properties.setProperty("Inventare", Boolean.toString(wp.isFlagInventare()));
				properties.setProperty("Fotos", Boolean.toString(wp.isFlagFotos()));
				properties.setProperty("Historie", Boolean.toString(wp.isFlagHistorie()));
				properties.setProperty("Inventuren", Boolean.toString(wp.isFlagInventuren()));
				properties.setProperty("Ereignisprotokoll", Boolean.toString(wp.isFlagEreignisprotokoll()));
				properties.setProperty("Benutzer", Boolean.toString(wp.isFlagBenutzer()));
				properties.setProperty("Berechtigungen", Boolean.toString(wp.isFlagBerechtigungen()));
				// `inhalt.properties` is written first, inside the package folder, so readers find
				// it at "<folder>/inhalt.properties".
				zos.putNextEntry(new ZipEntry(folder + "/inhalt.properties"));
				properties.store(zos, "Wartungspaket");
				zos.closeEntry();

				// The db directory is packed without the dump filter, so create.sql and every dump
				// file written by the export are included.
				packen(zos, dbDir, folder + "/db/", false);
				if (p.flagLogfiles.isTrue())
					packen(zos, Paths.get(logDir), folder + "/logs/", true);
				if (p.flagConfig.isTrue())
					packen(zos, Paths.get(iniDir), folder + "/ini/", true);
			}
			// The zip moves out of the temporary directory before the cleanup runs, so the cleanup
			// does not delete it; an existing file with the same name is replaced.
			Files.move(tmpZip, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			// The size is read from the moved target file.
			p.dateigroesse.setContent((int) target.length());
		} finally {
			try (Stream<Path> files = Files.walk(tmpDir)) {
				// Reverse path order visits children before their parents, so each directory is
				// empty when its turn comes to be deleted.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/**
	 * Die Dateien eines Verzeichnisses (ohne Unterverzeichnisse); außerhalb von db/ ohne Dump-Dateien.
	 */
	private static void packen(ZipOutputStream zos, Path dir, String prefix, boolean ohneDump) throws IOException {
		// A missing or non-directory path simply adds nothing, so an unset log or ini directory
		// does not stop the package.
		if (!Files.isDirectory(dir))
			return;
		List<Path> files;
		try (Stream<Path> stream = Files.list(dir)) {
			// Only regular files at the top level are taken. With `ohneDump` set, names ending in
			// .xml, .sql or .dat are skipped, e.g. "server.log" is packed but "backup.sql" is not.
			// Sorting gives a fixed entry order.
			files = stream.filter(Files::isRegularFile).filter(f -> !ohneDump || !f.toString().matches(".*\\.(xml|sql|dat)")).sorted()
					.toList();
		}
		for (Path file : files) {
			zos.putNextEntry(new ZipEntry(prefix + file.getFileName()));
			Files.copy(file, zos);
			zos.closeEntry();
		}
	}

	/**
	 * Beschreibung aus der inhalt.properties des Pakets; null, wenn das Paket keine hat.
	 */
	public static DtaSupportPackage createDtaSupportPackageFromZip(String mandant, File file) throws IOException {
		try (ZipFile zip = new ZipFile(file)) {
			// Only the first `inhalt.properties` found counts, either at the root of the zip or
			// inside any folder.
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (entry.isDirectory() || !(entry.getName().equals("inhalt.properties") || entry.getName().endsWith("/inhalt.properties")))
					continue;
				Properties prop = new Properties();
				try (InputStream is = zip.getInputStream(entry)) {
					prop.load(is);
				}
				// The package mandant comes from the properties, while the target mandant, file
				// name and size come from the arguments and the file itself.
				DtaSupportPackage p = createDtaSupportPackage(mandant, file);
				p.manHH.mandant.fromExternalString(prop.getProperty("Mandant", ""));
				p.manHH.haushalt.fromExternalString(prop.getProperty("Buchungskreis", ""));
				p.version.fromExternalString(prop.getProperty("Version", ""));
				p.userPKey.userid.fromExternalString(prop.getProperty("Ersteller", ""));
				p.resourceid.fromExternalString(prop.getProperty("Ressource", ""));
				p.kommentar.fromExternalString(prop.getProperty("Kommentar", ""));
				p.datum.fromExternalString(prop.getProperty("Datum", ""));
				p.uhrzeit.fromExternalString(prop.getProperty("Uhrzeit", ""));
				// A missing flag key gives null, and `Boolean.parseBoolean` turns null into false.
				p.flagConfig.setContent(Boolean.parseBoolean(prop.getProperty("Konfiguration")));
				p.flagLogfiles.setContent(Boolean.parseBoolean(prop.getProperty("Logdateien")));
				p.flagStammdaten.setContent(Boolean.parseBoolean(prop.getProperty("Stammdaten")));
				p.flagInventare.setContent(Boolean.parseBoolean(prop.getProperty("Inventare")));
				p.flagFotos.setContent(Boolean.parseBoolean(prop.getProperty("Fotos")));
				p.flagHistorie.setContent(Boolean.parseBoolean(prop.getProperty("Historie")));
				p.flagInventuren.setContent(Boolean.parseBoolean(prop.getProperty("Inventuren")));
				p.flagJournal.setContent(Boolean.parseBoolean(prop.getProperty("Ereignisprotokoll")));
				p.flagBenutzer.setContent(Boolean.parseBoolean(prop.getProperty("Benutzer")));
				p.flagBerechtigungen.setContent(Boolean.parseBoolean(prop.getProperty("Berechtigungen")));
				return p;
			}
		}
		// Reached when no entry is an `inhalt.properties`, which lets callers fall back to another
		// reader.
		return null;
	}

	/**
	 * Beschreibung aus dem Dateinamen "Kai-&lt;Version&gt;_&lt;Benutzer&gt;_&lt;jjjjMMtt&gt;-&lt;HHmmss&gt;_&lt;Mandant&gt;_SPS.zip"
	 * und den Ordnern im Paket; null, wenn der Name nicht passt.
	 */
	public static DtaSupportPackage createDtaSupportPackageOldStyle(String mandant, File file) throws IOException {
		Matcher m = OLD_STYLE.matcher(file.getName());
		if (!m.matches())
			return null;
		// The version here is the full first group of the name, not cut to five characters.
		DtaSupportPackage p = createDtaSupportPackage(mandant, file);
		p.version.fromExternalString(m.group(1));
		p.userPKey.userid.fromExternalString(m.group(2));
		p.datum.setContent(m.group(3));
		// Splits the six time digits into HH:mm:ss, e.g. "140509" becomes "14:05:09".
		p.uhrzeit.fromExternalString(m.group(4).substring(0, 2) + ":" + m.group(4).substring(2, 4) + ":" + m.group(4).substring(4));
		p.manHH.mandant.fromExternalString(m.group(5));
		try (ZipFile zip = new ZipFile(file)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				String name = e.nextElement().getName();
				// Flags are derived only from entry names. Each entry sets at most the first
				// matching flag in this chain, and flags never matched stay at their initial
				// value.
				if (name.contains("/logs/"))
					p.flagLogfiles.setTrue();
				else if (name.contains("/ini/"))
					p.flagConfig.setTrue();
				else if (name.endsWith("/db/mandanten.dat"))
					p.flagStammdaten.setTrue();
				else if (name.endsWith("/db/inventar.dat"))
					p.flagInventare.setTrue();
				else if (name.endsWith("/db/inventarfoto.dat"))
					p.flagFotos.setTrue();
				else if (name.endsWith("/db/historie.dat"))
					p.flagHistorie.setTrue();
				else if (name.endsWith("/db/abistamm.dat"))
					p.flagInventuren.setTrue();
				else if (name.endsWith("/db/journal.dat"))
					p.flagJournal.setTrue();
				else if (name.endsWith("/db/benutzer.dat"))
					p.flagBenutzer.setTrue();
				else if (name.endsWith("/db/permissions.dat"))
					p.flagBerechtigungen.setTrue();
			}
		}
		return p;
	}

	/**
	 * Beschreibung nur aus den Dateiattributen (Name, Größe, Änderungszeit); als ungültig markiert.
	 */
	public static DtaSupportPackage createDtaSupportPackageFromFileAttr(String mandant, File file) {
		// The date and time come from the file's last modification time, and the given mandant is
		// used both as target and as package mandant.
		DtaSupportPackage p = createDtaSupportPackage(mandant, file);
		Date d = new Date(file.lastModified());
		p.manHH.mandant.fromExternalString(mandant);
		p.datum.setContent(new SimpleDateFormat("yyyyMMdd").format(d));
		p.uhrzeit.fromExternalString(new SimpleDateFormat("HH:mm:ss").format(d));
		p.kommentar.fromExternalString("Unbekanntes Wartungspaket");
		// The package is marked invalid because nothing in it was read from the file's contents.
		p.isInvalid.setTrue();
		return p;
	}

	private static DtaSupportPackage createDtaSupportPackage(String mandant, File file) {
		DtaSupportPackage p = new DtaSupportPackage();
		p.targetManHH.mandant.fromExternalString(mandant);
		p.dateiname.fromExternalString(file.getName());
		// `File.length` returns 0 for a file that does not exist, so the size is then 0.
		p.dateigroesse.setContent((int) file.length());
		return p;
	}
}
