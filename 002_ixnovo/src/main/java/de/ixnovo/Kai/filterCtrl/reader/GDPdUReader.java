/*
 * Imports GDPdU export data from the CSV files of a directory the user picks, and hands their rows
 * out one by one as maps. open builds the table descriptors, checks the client (Mandant) against
 * the current dialog context, and positions the shared iterator and csvReader on the first usable
 * data file. getNextRecord then continues from that state across the remaining descriptors, and
 * close releases the current reader, so open must run first. getRecordCount does not touch that
 * state: it reopens every data file on its own to sum the counts.
 */
package de.ixnovo.Kai.filterCtrl.reader;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.KaiClient;
import de.ixnovo.Kai.client.anl.ContextAnlDlg;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.utils.GDPdU.GDPdUHelper;
import de.ixnovo.Kai.utils.GDPdU.TableDescriptor;
import de.ixnovo.Kai.utils.GDPdU.TableDescriptorFactory;
import de.ixnovo.Translator.CSVReader;
import de.ixnovo.Translator.ReaderAdapter;

import java.awt.Component;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Liest exportierte Daten im GDPdU-Format von CSV-Files ein
 * 
 */
public class GDPdUReader extends ReaderAdapter {

	/**
	 * Built from the chosen directory in open; later used for data paths, the client table URL and
	 * the advisor and client field names.
	 */
	private TableDescriptorFactory tdf;
	private TableDescriptor td;
	/**
	 * Shared cursor over the descriptors: open advances it to the first data file and
	 * getNextRecord continues from there, so a descriptor is never visited twice.
	 */
	private Iterator<TableDescriptor> tdIterator;
	private CSVReader csvReader;
	/**
	 * Data group holding the validated client and advisor items; getNextRecord copies these into
	 * every record.
	 */
	private B3DataGroupItem mandant;

	@Override
	public boolean open(Component parent, Object source) throws Exception {
		return open(parent, source, false);
	}

	@Override
	public boolean open(Component parent, Object source, boolean withHeadline) throws Exception {
		// Neither parent nor source is used: the directory always comes from a file dialog, and a
		// cancelled dialog (null) makes open return false.
		String sourceDirName = FileDialog.execute(null, "GDPdUImport", "Import");
		if (sourceDirName != null) {
			tdf = new TableDescriptorFactory(sourceDirName);
			tdIterator = tdf.getTableDescriptors().iterator();

			/*
			 * Mandantenuebereinstimmung pruefen. Mandanten-Tabelle ermitteln
			 */
			CSVReader mandCSVReader = new CSVReader2();
			TableDescriptor tdMandant = tdf.getTableDescriptor(tdf.getMandantenTableUrl());
			// If there is no client table URL, the client number is taken from the dialog
			// tableau's configured client field. It is wrapped in a one-item group under the
			// factory's client field name, so getNextRecord finds it the same way as in the CSV
			// case.
			if ("NO_MANDANT_URL".equals(tdMandant.getUrl())) {
				// Mandantenfeld muss im Tableau "Dialog" vorhanden sein
				ContextAnlDlg contextAnlSKey = KaiClient.getInstance().getCtrlAnl().createAnlContext(
						DialogController.getInstance().user.getManHH(), null, false, true, false, false, 1, "Dialog",
						true, false, false);
				final Map<String, AnlTabField> mAtf = contextAnlSKey.mAtf;
				final String mandNrFieldName = AnlBuProxy.getInstance().getMandantFieldName();
				if (mandNrFieldName == null)
					throw new Exception("Feld f\u00FCr Mandant im Dialog-Tableau nicht konfiguriert.");
				AnlTabField mandNr = mAtf.get(mandNrFieldName);
				if (mandNr == null)
					throw new Exception("Feld " + mandNrFieldName + " nicht vorhanden.");

				mandant = new B3DataGroupItem();
				B2DataElementStringItem mandantItem = new B2DataElementStringItem(3);
				mandantItem.fromExternalString(mandNr.getDataItem().toExternalString());
				mandantItem.setFieldName(tdf.getMandantFieldName());
				mandant.registerItem(mandantItem, false, tdf.getMandantFieldName());
			} else {
				// If the client CSV file cannot be opened, the import is aborted.
				if (mandCSVReader.open(null, tdf.getDataDir() + "/" + tdMandant.getUrl(),
						tdMandant.getFieldNames().toArray(new String[0]))) {
					try {
						// The client table must hold exactly one record; zero or several abort the
						// import before any data file is opened.
						if (mandCSVReader.getRecordCount() == 0)
							throw new Exception("Kein Mandant in " + tdf.getMandantenTableUrl() + " gefunden.");
						if (mandCSVReader.getRecordCount() > 1)
							throw new Exception("Mehr als ein Mandant in " + tdf.getMandantenTableUrl() + " gefunden.");
						mandant = GDPdUHelper.createDataGroup(tdMandant,
								(Map<String, Object>) mandCSVReader.getNextRecord());
						// Berater/Mandant pruefen
						ContextAnlDlg contextAnlSKey = KaiClient.getInstance().getCtrlAnl().createAnlContext(
								DialogController.getInstance().user.getManHH(), null, false, true, false, false, 1,
								"Dialog", true, false, false);
						final Map<String, AnlTabField> mAtf = contextAnlSKey.mAtf;
						// The dialog field name is found by XPath in the application's Dialog XML:
						// the field whose dbfieldname is the inventory master table name followed
						// by the advisor field name.
						final String beraterNrFieldName = XML.getValueFromDocument(
								AnlBuProxy.getInstance().getApplID(), "Dialog",
								"//feld[dbfieldname='" + tdf.getInventarStammTableName() + tdf.getBeraterFieldName()
										+ "']",
								"./@name");
						AnlTabField beraterNr = mAtf.get(beraterNrFieldName);
						if (beraterNr == null)
							throw new Exception("Feld " + beraterNrFieldName + " nicht vorhanden.");
						// The CSV value is trimmed but the dialog value is not, so a dialog value
						// with spaces around it never matches.
						if (!beraterNr.getStringValue()
								.equals(mandant.getItemByFieldName(tdf.getBeraterFieldName()).toString().trim()))
							throw new Exception("Keine Import-Daten f\u00FCr Berater-Nr. " + beraterNr.getStringValue()
									+ " vorhanden.");

						final String mandNrFieldName = XML.getValueFromDocument(AnlBuProxy.getInstance().getApplID(),
								"Dialog", "//feld[dbfieldname='" + tdf.getInventarStammTableName()
										+ tdf.getMandantFieldName() + "']", "./@name");
						AnlTabField mandNr = mAtf.get(mandNrFieldName);
						if (mandNr == null)
							throw new Exception("Feld " + mandNrFieldName + " nicht vorhanden.");
						if (!mandNr.getStringValue()
								.equals(mandant.getItemByFieldName(tdf.getMandantFieldName()).toString().trim()))
							throw new Exception("Keine Import-Daten f\u00FCr Mandant-Nr. " + mandNr.getStringValue()
									+ " vorhanden.");

					} finally {
						// Runs even when one of the checks throws, so the client file is closed on
						// every path out of the try.
						mandCSVReader.close();
					}
				} else
					throw new Exception("Mandanten-Datei " + tdf.getMandantenTableUrl() + " kann nicht ge\u00F6ffnet werden.");
			}
			// Ersten CSV-File oeffnen
			while (tdIterator.hasNext()) {
				td = tdIterator.next();
				String csvFileName = tdf.getDataDir() + "/" + td.getUrl();
				csvReader = new CSVReader2();
				if (!td.getUrl().equals(tdf.getMandantenTableUrl()) && new File(csvFileName).exists()) {
					csvReader.open(null, csvFileName, td.getFieldNames().toArray(new String[0]));
					break;
				}
			}
			return true;
		} else
			return false;
	}

	@Override
	public void close() throws Exception {
		csvReader.close();
	}

	@Override
	public int getRecordCount() {
		int result = 0;
		// Opens a separate reader per data file and closes it in finally, so counting does not
		// disturb the shared csvReader. For example, with data files of 10 and 5 rows plus the
		// client table, the result is 15.
		for (TableDescriptor td : tdf.getTableDescriptors())
			if (!(td.getUrl().equals(tdf.getMandantenTableUrl()))) {
				String csvFileName = tdf.getDataDir() + "/" + td.getUrl();
				if (new File(csvFileName).exists()) {
					CSVReader tempCSVReader = new CSVReader2();
					try {
						if (tempCSVReader.open(null, csvFileName, td.getFieldNames().toArray(new String[0]))) {
							try {
								result += tempCSVReader.getRecordCount();
							} finally {
								tempCSVReader.close();
							}
						}
					} catch (Exception e) {
						// Wrapped unchecked because this override declares no checked exceptions.
						throw new RuntimeException(e);
					}
				} else
					B2Protocol.getInstance().severe("Keine Daten f\u00FCr " + td.getUrl() + " vorhanden.");

			}
		return result;
	}

	@Override
	public String getName() {
		return "GDPdU-Reader";
	}

	/**
	 * Liefert den Datensatz als Map, dessen Namen der Attribute gemaess XML.java
	 * aufgebaut sind
	 * 
	 */
	@Override
	public Object getNextRecord(String sheetName) throws Exception {
		// sheetName is ignored; rows come from the current file until it is exhausted.
		Object record = csvReader.getNextRecord();
		// When the current file runs dry, close it and try the next descriptor. Skipped or empty
		// files leave record null, so the loop moves on. The method returns null only once the
		// iterator is exhausted.
		while (record == null && tdIterator.hasNext()) {
			csvReader.close();
			csvReader = new CSVReader2();
			td = tdIterator.next();
			String csvFileName = tdf.getDataDir() + "/" + td.getUrl();
			if (!td.getUrl().equals(tdf.getMandantenTableUrl()) && new File(csvFileName).exists()) {
				csvReader.open(null, csvFileName, td.getFieldNames().toArray(new String[0]));
				record = csvReader.getNextRecord();
			}
		}
		if (record != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> r = (Map<String, Object>) record;
			// Tags the row with its table descriptor and the factory under keys "@TD" and "@TDF".
			r.put("@TD", td);
			r.put("@TDF", tdf);
			// Advisor and client items from the validated group overwrite any same-named CSV
			// column in every row.
			if (tdf.getBeraterFieldName() != null)
				r.put(tdf.getBeraterFieldName(), mandant.getItemByFieldName(tdf.getBeraterFieldName()));
			if (tdf.getMandantFieldName() != null)
				r.put(tdf.getMandantFieldName(), mandant.getItemByFieldName((tdf.getMandantFieldName())));
		}
		return record;
	}
}
