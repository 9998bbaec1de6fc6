package de.ixnovo.Kai.filterCtrl;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.filter.IFilter;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2DialogWindow;
import de.ixnovo.Translator.ReaderAdapter;
import de.ixnovo.Translator.WriterAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.ProgressMonitor;

/**
 * Ablauf eines Import-/Export-Filters. Eine Filterdefinition (filter.csv) nennt den Controller
 * (eine Unterklasse), den Filter, der die Saetze umsetzt, und den Reader bzw. Writer.
 * <p>
 * process startet den Lauf im Modus "Import"/"Reimport" (Saetze des Readers, bei withValidation
 * erst ein Pruefdurchlauf), "Export"/"Zuordnung" (Saetze an den Writer) oder "Undo" (die
 * Eintraege der undoList zuruecknehmen). Jeder Satz kommt ins Protokoll; ImportException
 * protokolliert einen fehlerhaften Satz, ImportAbortException beendet den Lauf. Am Ende geht
 * "ENDE" (bzw. "CANCL", wenn nichts geoeffnet wurde) an den Dialog-Kontext.
 *
 * @param <T> Art der Import-Saetze
 */
public abstract class FilterCtrl<T> {

	private static final String FILTER_DEFINITIONEN = "/de/ixnovo/Kai/filterCtrl/filter.csv";

	public List<DtaProto> protocolList = new ArrayList<>();
	public List<Object> undoList = new ArrayList<>();
	public String status = "";

	protected IFilter filter;
	protected ReaderAdapter reader;
	protected WriterAdapter writer;
	protected ProgressMonitor progressMonitor;

	private B2DialogWindow window;
	private String workMode = "";
	private int count;
	private int errors;

	/** Verarbeitet einen Import-Satz; false, wenn nichts (mehr) zu verarbeiten ist */
	protected abstract boolean processImportRecord(T record) throws Exception;

	/** Prueft einen Import-Satz im Pruefdurchlauf (nur bei withValidation) */
	protected boolean processImportValidationRecord(T record) throws Exception {
		return true;
	}

	/** Abschluss des fehlerfreien Pruefdurchlaufs */
	protected boolean afterImportValidation() throws Exception {
		return true;
	}

	/** Schreibt die Export-Saetze an den Writer; false, wenn nichts mehr zu exportieren ist */
	public abstract boolean processExportRecord() throws Exception;

	/** Nimmt einen Eintrag der undoList zurueck */
	protected abstract boolean processUndoRecord(Object o) throws Exception;

	protected int getImportRecordCount() throws Exception {
		return reader.getRecordCount();
	}

	protected int getExportRecordCount() throws Exception {
		return 0;
	}

	/** Art der Daten (fuer Meldungen) */
	public abstract String getType();

	/** Prueft vor dem Import die Spalten des Tabellenblatts */
	public void checkColumns(String sheetName) throws ImportAbortException {
	}

	/** Import mit vorangehendem Pruefdurchlauf ueber alle Saetze */
	protected boolean withValidation() {
		return false;
	}

	/**
	 * Startet den Lauf.
	 * @param window	Fenster des Dialogs; sein oberster Kontext erhaelt am Ende "ENDE"/"CANCL"
	 * @param workMode	"Import", "Reimport", "Export", "Zuordnung" oder "Undo"
	 * @param params	Parameter fuer createRecordDescriptorList des Filters
	 */
	public void process(B2DialogWindow window, String workMode, final Object params) {
		this.window = window;
		this.workMode = workMode;
		// Undo runs on the calling thread and sends no "ENDE"/"CANCL" action to the dialog
		// context.
		if (workMode.equals("Undo")) {
			undo();
			return;
		}
		// The context is taken before the thread starts, so the closing action goes to the context
		// that was on top when the run began.
		final B2DialogContext context = window == null ? null : window.peekContext();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// This is false only when the source or target could not be opened; that case
				// sends "CANCL".
				boolean opened = FilterCtrl.this.run(params);
				if (context != null)
					B2ActionQueue.getInstance().addAndExecute(new B2Action(context, opened ? "ENDE" : "CANCL", null));
			}
		}, "Filter " + getType());
		thread.start();
	}

	/**
	 * Ein Import- oder Export-Lauf.
	 * @return false, wenn Quelle bzw. Ziel nicht geoeffnet wurde
	 */
	@SuppressWarnings("unchecked")
	private boolean run(Object params) {
		// Counters and protocol are reset per run, so the status and the protocol describe this
		// run only.
		protocolList.clear();
		count = 0;
		errors = 0;
		boolean cancelled = false;
		boolean isImport = workMode.equals("Import") || workMode.equals("Reimport");
		try {
			if (isImport) {
				// If the user cancels the open dialog, the run returns false before a progress
				// monitor exists.
				if (!reader.open(getDesktopPane(), null, true)) {
					status = "Vorgang abgebrochen.";
					return false;
				}
				try {
					String sheetName = filter.getExportName();
					checkColumns(sheetName);
					progressMonitor = new ProgressMonitor(getDesktopPane(), filter.getImportName(), reader.getName(), 0,
						getImportRecordCount());
					// With validation, the records are kept in memory, so the reader is read only
					// once and the import pass sees the same records as the check.
					List<T> records = new ArrayList<>();
					T record;
					while ((record = (T) reader.getNextRecord(sheetName)) != null) {
						if (progressMonitor.isCanceled()) {
							cancelled = true;
							break;
						}
						if (withValidation()) {
							records.add(record);
							try {
								processImportValidationRecord(record);
							} catch (ImportException e) {
								protocol(e.getType(), e.getKey(), e.getMessage());
							}
						} else {
							try {
								processImportRecord(record);
							} catch (ImportException e) {
								protocol(e.getType(), e.getKey(), e.getMessage());
							}
						}
					}
					// A cancel during the check skips the import pass entirely.
					if (withValidation() && !cancelled) {
						// afterImportValidation only runs after an error-free check. An
						// ImportException it throws also counts as an error and blocks the import.
						if (errors == 0) {
							try {
								afterImportValidation();
							} catch (ImportException e) {
								protocol(e.getType(), e.getKey(), e.getMessage());
							}
						}
						// Any check error means nothing is imported. This still returns true, so
						// the dialog gets "ENDE".
						if (errors > 0) {
							status = getType() + ": " + errors + " Fehler bei der Prüfung, es wurden keine Daten importiert.";
							return true;
						}
						// The progress restarts at zero for the import pass over the same records.
						count = 0;
						for (T r : records) {
							if (progressMonitor.isCanceled()) {
								cancelled = true;
								break;
							}
							try {
								processImportRecord(r);
							} catch (ImportException e) {
								protocol(e.getType(), e.getKey(), e.getMessage());
							}
						}
					}
				} finally {
					reader.close();
				}
			} else {
				// A single parameter is wrapped, so createRecordDescriptorList always gets an
				// array.
				Object[] p = params instanceof Object[] ? (Object[]) params : new Object[] {params};
				if (!writer.open(getDesktopPane(), null, filter.createRecordDescriptorList(p), true)) {
					status = "Vorgang abgebrochen.";
					return false;
				}
				try {
					progressMonitor = new ProgressMonitor(getDesktopPane(), filter.getExportName(), writer.getName(), 0,
						getExportRecordCount());
					while (processExportRecord()) {
						if (progressMonitor.isCanceled())
							break;
					}
					// Re-read after the loop, because the loop also ends when processExportRecord
					// returns false.
					cancelled = progressMonitor.isCanceled();
				} finally {
					writer.close();
				}
			}
		} catch (ImportAbortException e) {
			cancelled = true;
			protocol("***", e.getKey(), e.getMessage());
		} catch (Exception e) {
			B2Protocol.getInstance().error(e);
			cancelled = true;
			protocol("***", "", e.getMessage());
		} finally {
			// The monitor is nulled, so later protocol() calls (for example from undo) do not
			// touch a closed monitor.
			if (progressMonitor != null)
				progressMonitor.close();
			progressMonitor = null;
		}
		// Pruefzeilen (CHK) sind keine verarbeiteten Saetze; eine Anlage zaehlt mit ihrer Zuordnung (ZUO), nicht noch mit WRT
		int ok = (int) protocolList.stream().filter(p -> !"***".equals(p.getType()) && !"CHK".equals(p.getType()) && !"WRT".equals(p.getType())).count();
		// Example: 5 INS, 2 CHK and 1 *** lines give "5 Datensätze verarbeitet, 1 Fehler".
		status = getType() + (isImport ? " Import " : " Export ") + (cancelled ? "abgebrochen: " : "beendet: ") + ok
			+ " Datensätze verarbeitet, " + errors + " Fehler.";
		return true;
	}

	/**
	 * Nimmt die Eintraege der undoList zurueck (neueste zuerst, wie sie der Controller ablegt).
	 */
	private void undo() {
		protocolList.clear();
		count = 0;
		errors = 0;
		// The loop iterates over a copy, because entries are removed from undoList during the
		// loop.
		for (Object o : new ArrayList<>(undoList)) {
			try {
				// An entry is removed only when processUndoRecord returns true. Failed or rejected
				// entries stay for a later undo.
				if (processUndoRecord(o))
					undoList.remove(o);
			} catch (Exception e) {
				B2Protocol.getInstance().error(e);
				protocol("***", o.toString().trim(), e.getMessage());
			}
		}
		// This assumes each successful undo writes exactly one protocol line. Example: 3 DEL lines
		// and 1 *** line give 3 taken back and 1 error.
		status = getType() + ": " + (protocolList.size() - errors) + " Datensätze zurückgenommen, " + errors + " Fehler.";
	}

	/**
	 * Schreibt eine Protokollzeile; jede Zeile zaehlt als verarbeiteter Satz im Fortschritt.
	 * @param op	"INS", "UPD", "DEL", "EXP", "CHK" oder "***" (Fehler)
	 */
	protected void protocol(String op, String key, String text) {
		protocolList.add(new DtaProto(op, key, text));
		// Only "***" counts as an error. ImportException types other than "***" are logged without
		// raising the error count.
		if ("***".equals(op))
			errors++;
		// Every line advances the progress, error lines included.
		if (progressMonitor != null)
			progressMonitor.setProgress(++count);
	}

	/** Fenster-Flaeche fuer Rueckfragen */
	protected JDesktopPane getDesktopPane() {
		return window == null ? null : window.getDesktopPane();
	}

	public String getWorkMode() {
		return workMode;
	}

	public IFilter getFilter() {
		return filter;
	}

	public ReaderAdapter getReader() {
		return reader;
	}

	public WriterAdapter getWriter() {
		return writer;
	}

	/**
	 * Erzeugt den Controller einer Filterdefinition mit Filter, Reader und Writer.
	 */
	public static FilterCtrl<?> createFilterCtrl(DtaFilter dtaFilter) throws Exception {
		// An empty class name leaves the field null, for example no writer for an import-only
		// filter. Each class needs a public no-argument constructor.
		FilterCtrl<?> result = (FilterCtrl<?>) newInstance(dtaFilter.ctrlclass);
		result.filter = (IFilter) newInstance(dtaFilter.filterclass);
		result.reader = (ReaderAdapter) newInstance(dtaFilter.readerclass);
		result.writer = (WriterAdapter) newInstance(dtaFilter.writerclass);
		return result;
	}

	private static Object newInstance(B2DataElementStringItem className) throws Exception {
		String name = className.toString().trim();
		return name.isEmpty() ? null : Class.forName(name).getDeclaredConstructor().newInstance();
	}

	/**
	 * Die Filterdefinitionen zu den Namen und dem Modus.
	 * @param names	ein Name oder mehrere, getrennt durch ";"
	 * @param modus	"Import" oder "Export"
	 */
	public static ArrayList<DtaFilter> getFilterList(String names, String modus) throws Exception {
		// Names are not trimmed here, so spaces around ";" prevent a match.
		List<String> nameList = Arrays.asList(names.split(";"));
		ArrayList<DtaFilter> result = new ArrayList<>();
		try (InputStream in = FilterCtrl.class.getResourceAsStream(FILTER_DEFINITIONEN)) {
			if (in == null)
				throw new Exception("Filterdefinitionen " + FILTER_DEFINITIONEN + " nicht vorhanden.");
			BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = br.readLine()) != null) {
				// Only lines with "#" in the first column are comments.
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				// The -1 limit keeps trailing empty fields. copyOf pads missing columns with null,
				// which become "", and drops columns beyond the seventh.
				String[] f = Arrays.copyOf(line.split(";", -1), 7);
				// Columns are:
				// name;modus;bezeichnung;ctrlclass;filterclass;readerclass;writerclass. The modus
				// match ignores case.
				if (nameList.contains(f[0].trim()) && f[1].trim().equalsIgnoreCase(modus)) {
					DtaFilter dtaFilter = new DtaFilter();
					B2DataElementStringItem[] items = {dtaFilter.name, dtaFilter.modus, dtaFilter.bezeichnung,
						dtaFilter.ctrlclass, dtaFilter.filterclass, dtaFilter.readerclass, dtaFilter.writerclass};
					for (int i = 0; i < items.length; i++)
						items[i].fromExternalString(f[i] == null ? "" : f[i].trim());
					result.add(dtaFilter);
				}
			}
		}
		return result;
	}
}
