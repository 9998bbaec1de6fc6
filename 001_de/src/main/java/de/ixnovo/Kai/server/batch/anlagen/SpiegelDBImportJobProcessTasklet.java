/*
 * Loads an uploaded import file for one Buchungskreis, choosing the route from the AnlbuMetaData
 * flags. A GDPdU import unpacks the archive into the job's temp directory, reads every leaf
 * directory with GDPdUReader and passes each record to importAnlage, clearing a table when the
 * records move on to a new one. A file import reads a CSV through CSVReader, maps its columns onto
 * the AnlTab fields and calls createAnlage once per row. Both loops send progress events, check
 * for cancellation on every record and gather per-row failures into one ServiceException that is
 * thrown at the end.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.AnlbuMetaData;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.utils.GDPdU.TableDescriptor;
import de.ixnovo.Translator.CSVReader;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom2.Element;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class SpiegelDBImportJobProcessTasklet implements Tasklet {

	private final de.ixnovo.Kai.server.services.ServiceProvider serviceProvider;
	private final KaiSSEPublisher kaiSSEPublisher;
	private final ObjectMapper objectMapper;

	public SpiegelDBImportJobProcessTasklet(
			final de.ixnovo.Kai.server.services.ServiceProvider serviceProvider,
			final KaiSSEPublisher kaiSSEPublisher,
			final ObjectMapper objectMapper) {
		this.serviceProvider =serviceProvider;
		this.kaiSSEPublisher = kaiSSEPublisher;
		this.objectMapper = objectMapper;
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {

		final JobParameters jobParameters = contribution.getStepExecution().getJobParameters();
		final User user = (User) jobParameters.getParameter("user").getValue();
		final Buchungskreis buckr = (Buchungskreis) jobParameters.getParameter("buckr").getValue();
		final Charset charset = (Charset) jobParameters.getParameter("charset").getValue();
		final String guid = jobParameters.getString("guid");
		final Long jeid = contribution.getStepExecution().getJobExecutionId();


		// Both paths were stored by the prepare step; if it did not run, getString returns null
		// and Paths.get throws, so this step depends on prepare running first.
		final Path tmpDir = Paths.get(contribution.getStepExecution().getJobExecution().getExecutionContext().getString("tmpDir", null));
		final Path importFile = Paths.get(contribution.getStepExecution().getJobExecution().getExecutionContext().getString("tmpFile", null));

		if (!Files.exists(importFile)) {
			throw new ServiceException("Datei " + importFile.toString() + " existiert nicht.");
		}

        final AnlbuMetaData anlbuMetaData = serviceProvider.getAnlagenService().getAnlBuMetaData(user, buckr);
        // GDPdU is checked first, so it wins when the metadata allows both kinds of import.
        if(anlbuMetaData.getCanGDPdUImport()) {
			unzip(guid, jeid, importFile, tmpDir, user, buckr);
			processGDPdU(guid, jeid, tmpDir, user, buckr, charset);
		}
		else if(anlbuMetaData.getCanFileImport()) {
			processFile(guid, jeid, importFile, user, buckr, charset, anlbuMetaData.getDoesFileImportWithHeadline());
		}
		else {
			throw new ServiceException("Import wird nicht unterstützt.");
		}

		// Spring Batch treats a null status like FINISHED, so the tasklet runs once.
		return null;
	}

	private void unzip(final String guid,
					   final Long jeid,
					   final Path zipFile,
					   final Path targetDir,
					   final User user,
					   final Buchungskreis buckr) throws IOException {

		// Counts are zero because nothing has been read yet; only the text names the current
		// phase.
		kaiSSEPublisher.publishEvent(
				guid,
				user.getId(),
				buckr.getMandant(),
				"PROGRESS",
				"COUNT",
				new Object[] {
						jeid,
						0,
						0,
						0,
						"GDPdU-Daten werden entpackt."
				});

		// Opening the zip as a FileSystem lets Files.walk and Files.copy treat its entries like
		// ordinary paths.
		try (FileSystem zipFs = FileSystems.newFileSystem(zipFile)) {
			Path root = zipFs.getPath("/");
			final Path baseDir = targetDir.toAbsolutePath().normalize();
			Files.walk(root)
					.forEach(path -> {
						try {
							// Each entry is relativized to the archive root and resolved as a
							// string, because paths from the zip file system and the default one
							// cannot be combined directly.
							final Path dest = baseDir.resolve(root.relativize(path).toString()).normalize();
							// After normalize, an entry such as "../x" would land outside baseDir;
							// such an entry is rejected instead of being written.
							if (!dest.startsWith(baseDir)) {
								throw new IOException("Ungültiger Eintrag im Archiv: " + path);
							}
							if (Files.isDirectory(path)) {
								Files.createDirectories(dest);
							} else {
								Files.createDirectories(dest.getParent());
								Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING);
							}
						} catch (IOException e) {
							// Checked exceptions cannot leave the forEach lambda, so they are
							// wrapped; the wrapper propagates out of unzip and aborts the step.
							throw new RuntimeException(e);
						}
					});
		}
	}

	private void processGDPdU(final String guid,
							  final Long jeid,
							  final Path dir,
							  final User user,
							  final Buchungskreis buckr,
							  final Charset charset) throws IOException, ServiceException {

		kaiSSEPublisher.publishEvent(
				guid,
				user.getId(),
				buckr.getMandant(),
				"PROGRESS",
				"COUNT",
				new Object[] {
						jeid,
						0,
						0,
						0,
						"GDPdU-Daten werden verarbeitet."
				});

		// Only leaf directories, those with no subdirectory, are kept, and each is read as one
		// GDPdU data set. Files.walk includes dir itself, so an archive with files only at its top
		// level yields just the temp directory.
		try(Stream<Path> dirs = Files.walk(dir)) {
			final List<Path> pathList = dirs.filter(p -> Files.isDirectory(p))
					.filter(path -> {
						try {
							try(Stream<Path> s = Files.list(path)) {
								return s.noneMatch(c -> Files.isDirectory(c));
							}
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					})
					.toList();


			for(Path p:pathList) {
				// A new reader for each directory, so no reader state carries over between data
				// sets.
				final GDPdUReader reader = new GDPdUReader(serviceProvider, user, buckr);
				try {
					final ServiceException errors = new ServiceException("Import-Fehler");

					reader.open(p, charset);

					try{
						// count is the 1-based number of the current record and labels errors.
						// With 250 records, the event before the loop reports 1 and the loop
						// reports 100 and 200.
						long count = 1;
						long errorCount = 0;
						long totalCount = reader.getRecordCount();

						String tablename = null;

						kaiSSEPublisher.publishEvent(
								guid,
								user.getId(),
								buckr.getMandant(),
								"PROGRESS",
								"COUNT",
								new Object[] {
										jeid,
										count,
										errorCount,
										totalCount,
										"Tabelle "+reader.getTableDescriptor().getName()
								});
						Map<String, Object> record = reader.getNextRecord();
						while(record != null) {
							// Neue Tabelle?
							TableDescriptor td = (TableDescriptor) record.get("@TD");
							// A record that carries an "@TD" descriptor with a name other than the
							// previous one starts a new table, which is cleared once before its
							// first record is imported; repeated descriptors for the same table
							// leave it alone.
							if(td != null) {
								if(!td.getName().equals(tablename)) {
									tablename = td.getName();
									// Nur beim Wechsel in eine neue Tabelle diese leeren
									 serviceProvider.getAnlagenService().clearSpiegelTable(user, buckr, record);
								}
							}

							// Checked before every record, so a cancelled job stops before the
							// next record is imported.
							if(serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
								throw new JobCancelledException("Vorgang abgebrochen.");
							}

							// alle 100 Sätze Fortschritt melden
							if(count % 100 == 0) {
								kaiSSEPublisher.publishEvent(
										guid,
										user.getId(),
										buckr.getMandant(),
										"PROGRESS",
										"COUNT",
										new Object[] {
												jeid,
												count,
												errorCount,
												totalCount,
												"Tabelle "+reader.getTableDescriptor().getName()
										});
							}

							// A failing record does not stop the import: its root-cause message is
							// collected with the row number and the loop moves on.
							try {
								serviceProvider.getAnlagenService().importAnlage(user, buckr, record);
							} catch (Exception e) {
								errorCount++;
								errors.addMessage(B2Utils.getCause(e).getMessage(), "Zeile: " + count);
							}

							record = reader.getNextRecord();
							count++;
						}
					} finally {
						// The reader is closed before the collected errors are thrown. That throw
						// replaces any exception already leaving the try, such as
						// JobCancelledException, and it ends the for loop, so later directories
						// are not read.
						reader.close();
						if (!errors.isEmpty()) {
							throw errors;
						}
					}
				} catch (ServiceException e) {
					// ServiceExceptions, the collected errors included, pass through unchanged;
					// any other exception is wrapped.
					throw e;
				} catch (Exception e) {
					throw new ServiceException(e);
				}
			}
		}
	}

	/**
	 * Characters dropped from header names: whitespace, parentheses, slash and dot.
	 */
	private static Pattern pattern = Pattern.compile("[\\s\\(\\)/\\.]");
	/**
	 * Turns a CSV header into a lookup key: it is lower-cased, umlauts and ß are spelled out, then
	 * the pattern's characters are removed. Example: "Zugänge (Euro)/Jahr" becomes "zugaenge
	 * (euro)/jahr" and then "zugaengeeurojahr"; hyphens and other characters stay.
	 */
	private static String normalizeFieldname(String s) {
		s = s.toLowerCase()
				.replace("ü", "ue")
				.replace("ö", "oe")
				.replace("ä", "ae")
				.replace("ß", "ss");
		return pattern.matcher(s).replaceAll("");
	}

	private void processFile(final String guid,
							 final Long jeid,
							 final Path importFile,
							 final User user,
							 final Buchungskreis buckr,
							 final Charset charset,
							 final boolean withHeadline) throws ServiceException {

		kaiSSEPublisher.publishEvent(
				guid,
				user.getId(),
				buckr.getMandant(),
				"PROGRESS",
				"COUNT",
				new Object[] {
						jeid,
						0,
						0,
						0,
						"Daten werden verarbeitet."
				});

		// Field definitions come from the Buchungskreis's dialog tab; the XPath keeps only fields
		// flagged as primary key or as data.
		final AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
		final List<AnlTabFeldDef> atfList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
		// A TreeMap keyed by field name gives the parser and the row builder a fixed name order,
		// and on duplicate names the first definition wins. FreeItemException is wrapped because
		// the lambda cannot throw it.
		final Map<String, AnlTabField> atfMap = atfList.stream()
				.collect(Collectors.toMap(k -> k.getFieldname(), v -> {
					try {
						return new AnlTabField(v);
					} catch (FreeItemException e) {
						throw new RuntimeException(e);
					}
				}
				, (k1, k2) -> k1, TreeMap::new));

		// Formeln prüfen
		try {
			FormelParser fp = new FormelParser();
			fp.init(atfMap, new FormelFunctions(serviceProvider, user, buckr));
			// Any reported formula error stops the import before a single row is read; only the
			// first message is passed on.
			final List<String> errors = fp.computeAllFormeln(true);
			if(errors != null && !errors.isEmpty()) {
				throw new ServiceException(errors.get(0));
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}

		// Mapping der Spalten ermitteln
		Stream<Element> fieldNameStream = XML.getResultList(anlTab.getApplid(), "Dialog", "//feld").stream();
		// For the applids "huh" and "sage", the dialog's first field is left out of the mapping,
		// and so out of the column list used without a headline.
		if(anlTab.getApplid().equals("huh") || anlTab.getApplid().equals("sage")) {
			// Erstes Feld überspringen
			fieldNameStream = fieldNameStream.skip(1);
		}
		// Maps each dialog field name to the key its column will have in a row: the dbfieldname
		// child when there is a headline, otherwise the field name itself. The LinkedHashMap keeps
		// dialog order, and a repeated name keeps its first entry.
		final Map<String, String> fieldNameMapping = fieldNameStream
				.collect(Collectors.toMap(k -> k.getAttribute("name").getValue()
						, v -> withHeadline ? v.getChildText("dbfieldname") : v.getAttribute("name").getValue()
						, (k1, k2) -> k1, LinkedHashMap::new));


		final CSVReader reader = new CSVReader().setCharset(charset);
		try {
			final ServiceException errors = new ServiceException("Import-Fehler");

			if(withHeadline) {
				reader.open(null, importFile,true);
			} else {
				// Without a headline, columns are named by position in fieldNameMapping's
				// dialog order.
				reader.open(null, importFile, fieldNameMapping.values().toArray(new String[0]));
			}

			try{
				// Wenn mit Kopf, beginn in Zeile 2
				long count = withHeadline ? 2 : 1;
				long errorCount = 0;
				long totalCount = reader.getRecordCount();

				kaiSSEPublisher.publishEvent(
						guid,
						user.getId(),
						buckr.getMandant(),
						"PROGRESS",
						"COUNT",
						new Object[] {
								jeid,
								count,
								errorCount,
								totalCount,
								"Import..."
						});
				Object record = reader.getNextRecord();
				while(record != null) {
					if(serviceProvider.getBatchService().isBatchJobCancelled(jeid)) {
						throw new JobCancelledException("Vorgang abgebrochen.");
					}

					// alle 100 Sätze Fortschritt melden
					if(count % 100 == 0) {
						kaiSSEPublisher.publishEvent(
								guid,
								user.getId(),
								buckr.getMandant(),
								"PROGRESS",
								"COUNT",
								new Object[] {
										jeid,
										count,
										errorCount,
										totalCount,
										"Import..."
								});
					}

					try {
						final Map<String, Object> recordMap;
						if(withHeadline) {
							// Header keys are normalized before lookup, so a column only matches
							// when its dbfieldname is written in that same normalized form. If two
							// headers normalize to the same key, the first column wins.
							recordMap = ((Map<String, Object>) record).entrySet().stream()
									.collect(Collectors.toMap(entry -> normalizeFieldname(entry.getKey()), entry -> entry.getValue(),
											(k1, k2) -> k1, LinkedHashMap::new));
						} else {
							recordMap = (Map<String, Object>) record;
						}
						// One entry per AnlTab field, in field-name order. Each takes the row's
						// value from the mapped column, or the field's own string value when the
						// field has no mapping or the row lacks that column.
						final Map<String, Object> anlage = atfMap.values().stream().collect(
								Collectors.toMap(k -> k.getName(), v -> recordMap.getOrDefault(fieldNameMapping.get(v.getName()), v.getStringValue()),
										(k1, k2) -> k1,
										LinkedHashMap::new));

						// Each row creates a new Anlage; unlike the GDPdU route, this method
						// clears nothing beforehand.
						serviceProvider.getAnlagenService().createAnlage(user, buckr, anlage);
					} catch (Exception e) {
						errorCount++;
						errors.addMessage(B2Utils.getCause(e).getMessage(), "Zeile: " + count);
					}

					record = reader.getNextRecord();
					count++;
				}
			} finally {
				// As in processGDPdU, collected row errors are thrown only after the reader is
				// closed, and they replace any exception already leaving the try.
				reader.close();
				if (!errors.isEmpty()) {
					throw errors;
				}
			}
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

}
