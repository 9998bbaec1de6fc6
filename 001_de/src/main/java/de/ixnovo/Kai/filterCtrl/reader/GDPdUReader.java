/*
 * Reads an exported directory of CSV tables as one stream of records. `open` asks for a directory
 * with `FileDialog` and builds a `TableDescriptorFactory` from it. It then loads a single Mandant,
 * either from the Mandant table (checked against the Berater and Mandant fields of the Dialog
 * tableau) or from the dialog's Mandant field when the factory reports `NO_MANDANT_URL`, and opens
 * the first existing non-Mandant table. `getNextRecord` drains the current reader and then
 * advances the shared `tdIterator` to the next usable table, tagging each record with its table
 * and the Mandant's items. `open` must run first, because it sets `tdf`, `tdIterator`, `csvReader`
 * and `mandant`.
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

public class GDPdUReader extends ReaderAdapter {

    /**
     * Built in `open` from the chosen directory; it supplies the descriptors, the data directory,
     * the Mandant table URL and the Berater and Mandant field names.
     */
    private TableDescriptorFactory tdf;
    private TableDescriptor td;
    /**
     * Shared by `open` and `getNextRecord`, so tables already skipped or read are never visited
     * again.
     */
    private Iterator<TableDescriptor> tdIterator;
    private CSVReader csvReader;
    /**
     * Holds the one Mandant's items; its Berater and Mandant items are copied into every record
     * that `getNextRecord` returns.
     */
    private B3DataGroupItem mandant;

    @Override
    public boolean open(Component parent, Object source) throws Exception {
        // Delegates with `withHeadline` set to false; that flag is not read.
        return open(parent, source, false);
    }

    /**
     * `parent` and `source` are ignored; the directory comes only from `FileDialog`.
     */
    @SuppressWarnings("unchecked")
    public boolean open(Component parent, Object source, boolean withHeadline) throws Exception {
        // A null result leaves all state untouched and makes `open` return false.
        String sourceDirName = FileDialog.execute(null, "GDPdUImport", "Import");
        if (sourceDirName != null) {
            tdf = new TableDescriptorFactory(sourceDirName, AnlBuProxy.getInstance().getApplID());
            // wir bauen uns einen iterator, der dann sequentiell alle Tabellen durchläuft
            tdIterator = tdf.getTableDescriptors().iterator();

            // der Mandant!
            CSVReader mandCSVReader = new CSVReader2();
            // A descriptor whose URL equals `NO_MANDANT_URL` selects the branch that takes the
            // Mandant from the Dialog tableau instead of from a file.
            TableDescriptor tdMandant = tdf.getTableDescriptor(tdf.getMandantenTableUrl());
            if ("NO_MANDANT_URL".equals(tdMandant.getUrl())) {
                // Builds the Dialog context for the current user's ManHH; its `mAtf` maps field
                // names to the dialog's fields.
                ContextAnlDlg contextAnlSKey = KaiClient.getInstance().getCtrlAnl().createAnlContext(DialogController.getInstance().user.getManHH(), null, false, true, false, false, 1, "Dialog", true, false, false);
                Map<String, AnlTabField> mAtf = contextAnlSKey.mAtf;

                String mandNrFieldName = AnlBuProxy.getInstance().getMandantFieldName();
                if (mandNrFieldName == null)
                    throw new Exception("Feld für Mandant im Dialog-Tableau nicht konfiguriert.");
                AnlTabField mandNr = mAtf.get(mandNrFieldName);
                if (mandNr == null)
                    throw new Exception("Feld " + mandNrFieldName + " nicht vorhanden.");

                // den Mandanten aus dem Feld des Dialog-Tableaus übernehmen
                mandant = new B3DataGroupItem();
                // The value is copied by a round trip through the external string form and
                // registered under the factory's Mandant field name, so that `getItemByFieldName`
                // in `getNextRecord` finds it.
                B2DataElementStringItem mandantItem = new B2DataElementStringItem(3);
                mandantItem.fromExternalString(mandNr.getDataItem().toExternalString());
                mandantItem.setFieldName(tdf.getMandantFieldName());
                mandant.registerItem(mandantItem, false, tdf.getMandantFieldName());
            } else {
                // If the mandant file does not open, the import is aborted, because getNextRecord
                // later depends on mandant being non-null.
                if (mandCSVReader.open(null, tdf.getDataDir() + "/" + tdMandant.getUrl(), tdMandant.getFieldNames().toArray(new String[0]))) {
                    try {
                        // Exactly one Mandant record is accepted: zero records or two or more
                        // abort the import.
                        if (mandCSVReader.getRecordCount() == 0)
                            throw new Exception("Kein Mandant in " + tdf.getMandantenTableUrl() + " gefunden.");
                        if (mandCSVReader.getRecordCount() > 1)
                            throw new Exception("Mehr als ein Mandant in " + tdf.getMandantenTableUrl() + " gefunden.");
                        mandant = GDPdUHelper.createDataGroup(tdMandant, (Map<String, Object>) mandCSVReader.getNextRecord());

                        // jetzt ggf. Berater und Mandant prüfen
                        ContextAnlDlg contextAnlSKey = KaiClient.getInstance().getCtrlAnl().createAnlContext(DialogController.getInstance().user.getManHH(), null, false, true, false, false, 1, "Dialog", true, false, false);
                        Map<String, AnlTabField> mAtf = contextAnlSKey.mAtf;

                        // The XPath selects the `name` attribute of the `feld` whose `dbfieldname`
                        // is the inventory-stamm table name directly followed by the Berater field
                        // name.
                        String beraterNrFieldName = XML.getValueFromDocument(AnlBuProxy.getInstance().getApplID(), "Dialog", "//feld[dbfieldname='" + tdf.getInventarStammTableName() + tdf.getBeraterFieldName() + "']", "./@name");
                        AnlTabField beraterNr = mAtf.get(beraterNrFieldName);
                        if (beraterNr == null)
                            throw new Exception("Feld " + beraterNrFieldName + " nicht vorhanden.");
                        // Only the imported value is trimmed; any mismatch with the dialog value
                        // aborts the import.
                        if (!beraterNr.getStringValue().equals(
                                mandant.getItemByFieldName(tdf.getBeraterFieldName()).toString().trim()))
                            throw new Exception("Keine Import-Daten für Berater-Nr. " + beraterNr.getStringValue() + " vorhanden.");

                        String mandNrFieldName = XML.getValueFromDocument(AnlBuProxy.getInstance().getApplID(), "Dialog", "//feld[dbfieldname='" + tdf.getInventarStammTableName() + tdf.getMandantFieldName() + "']", "./@name");
                        AnlTabField mandNr = mAtf.get(mandNrFieldName);
                        if (mandNr == null)
                            throw new Exception("Feld " + mandNrFieldName + " nicht vorhanden.");
                        if (!mandNr.getStringValue().equals(
                                mandant.getItemByFieldName(tdf.getMandantFieldName()).toString().trim()))
                            throw new Exception("Keine Import-Daten für Mandant-Nr. " + mandNr.getStringValue() + " vorhanden.");
                    } finally {
                        // Runs even when a check above throws, so the Mandant file is closed on
                        // every path.
                        mandCSVReader.close();
                    }
                } else
                    throw new Exception("Mandant-Datei " + tdf.getMandantenTableUrl() + " konnte nicht geöffnet werden.");
            }
            // The iterator is advanced to the first table other than the mandant table whose file
            // exists. Any later tables are opened lazily by getNextRecord. If no file exists,
            // csvReader is left as a new reader that was never opened.
            while (tdIterator.hasNext()) {
                // wir lesen dann NUR auf die erste Tabelle, die existiert
                td = tdIterator.next();
                String csvFileName = tdf.getDataDir() + "/" + td.getUrl();
                csvReader = new CSVReader2();
                // The Mandant table is skipped here even when its file exists, because its record
                // is already held in `mandant`.
                if (!td.getUrl().equals(tdf.getMandantenTableUrl()) && new File(csvFileName).exists()) {
                    csvReader.open(null, csvFileName, td.getFieldNames().toArray(new String[0]));
                    break;
                }
            }
            // Returns true even when no table file was found, as long as a directory was chosen.
            return true;
        }
        return false;
    }

    @Override
    public void close() throws Exception {
        // Closes only the reader of the current table; earlier ones were closed while advancing.
        csvReader.close();
    }

    @Override
    public int getRecordCount() {
        // Opens a separate reader per file, so counting does not move `tdIterator` or `csvReader`;
        // the Mandant table is excluded.
        int result = 0;
        for (TableDescriptor td : tdf.getTableDescriptors()) {
            // bei Mandant nicht zählen
            if (!td.getUrl().equals(tdf.getMandantenTableUrl())) {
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
                        // Wraps the checked exception, since this method's signature declares
                        // none.
                        throw new RuntimeException(e);
                    }
                } else
                    B2Protocol.getInstance().severe("Keine Daten für " + td.getUrl() + " vorhanden.");
            }
        }
        return result;
    }

    @Override
    public String getName() {
        return "GDPdU-Reader";
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getNextRecord(String sheetName) throws Exception {
        // A null result means the current table is exhausted, or its reader was never opened.
        Object record = csvReader.getNextRecord();
        // Loops until a record is found or the tables run out, skipping the Mandant table, missing
        // files and tables that give no first record; when the tables run out it returns null.
        while (record == null && tdIterator.hasNext()) {
            // Closes the old reader before it is replaced.
            csvReader.close();
            csvReader = new CSVReader2();

            td = tdIterator.next();
            String csvFileName = tdf.getDataDir() + "/" + td.getUrl();
            if (!td.getUrl().equals(tdf.getMandantenTableUrl()) && new File(csvFileName).exists()) {
                csvReader.open(null, csvFileName, td.getFieldNames().toArray(new String[0]));
                record = csvReader.getNextRecord();
            }
        }

        // der Leser weiss, welche Tabelle es ist - die teilen wir im Record mit
        if (record != null) {
            // Records are maps of column names to values; the `@TD` and `@TDF` keys tell the
            // consumer which table and factory the record came from.
            Map<String, Object> r = (Map<String, Object>) record;
            r.put("@TD", td);
            r.put("@TDF", tdf);
            // The Mandant's Berater and Mandant items replace any column of the same name in the
            // record.
            if (tdf.getBeraterFieldName() != null) {
                r.put(tdf.getBeraterFieldName(), mandant.getItemByFieldName(tdf.getBeraterFieldName()));
            }
            if (tdf.getMandantFieldName() != null) {
                r.put(tdf.getMandantFieldName(), mandant.getItemByFieldName(tdf.getMandantFieldName()));
            }
        }
        return record;
    }

}
