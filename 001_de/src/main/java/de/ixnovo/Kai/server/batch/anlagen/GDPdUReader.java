/*
 * Reads a GDPdU export directory as a single stream of records. A TableDescriptorFactory, built
 * from the directory and the connection's application id, lists the tables, and their CSV files
 * are read one after another; the Mandant table and missing files are skipped. open must be called
 * first. It loads the key fields of the dialog tableau, computes their formulas, takes one Mandant
 * record, checks it against the dialog's Berater and Mandant numbers and opens the first data
 * file. getNextRecord then returns each row as a map, moving to the next file when the current one
 * is used up, and attaches the table descriptor, the factory and the Berater and Mandant values.
 * getRecordCount counts the same files separately, and close releases the current reader.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.filterCtrl.reader.CSVReader2;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.utils.GDPdU.GDPdUHelper;
import de.ixnovo.Kai.utils.GDPdU.TableDescriptor;
import de.ixnovo.Kai.utils.GDPdU.TableDescriptorFactory;
import de.ixnovo.Translator.CSVReader;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Reader, der die CSV-Dateien einliest.
 * Aus dem Inhalt von weiteren CSV-Dateien, z.B. Mandantenstamm, stammen die anzuhängenden Spaltendaten.
 */
public class GDPdUReader {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;

    /**
     * Created in open. getRecordCount and getNextRecord both use it, so both require open to have
     * run.
     */
    private TableDescriptorFactory tdf;
    /** aktuelle Tabelle */
    private TableDescriptor td;
    /**
     * Position in the factory's table list. open and getNextRecord advance it, and td holds the
     * descriptor most recently taken from it.
     */
    private Iterator<TableDescriptor> tdIterator;
    /**
     * Reader of the current data file, replaced each time the iterator moves on.
     */
    private CSVReader csvReader;
    /** ein Mandant für die hinzuzufügenden Felder */
    private B3DataGroupItem hinzuzufuegen;
    /**
     * The charset given to open, used for every reader created later, including the temporary ones
     * in getRecordCount.
     */
    private Charset charSet;

    public GDPdUReader(final ServiceProvider serviceProvider, final User user, final Buchungskreis buckr) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
    }

    /**
     *
     * @param source - Verzeichnis mit den .csv
     * @return immer true
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean open(final Path source, final Charset charSet) throws Exception {
        // Connection of the Buchungskreis. Its application id selects both the dialog tableau
        // lookups and the GDPdU table descriptions.
        Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());
        // Feldbeschreibungen
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
        // Only fields marked isSKey='X' are loaded.
        List<AnlTabFeldDef> atfSKeyList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab,
                "//feld[@isSKey='X']", true);
        // die Felder
        Map<String, AnlTabField> atfMap = atfSKeyList.stream().collect(Collectors.toMap(
                k->k.getFieldname(),
                v -> {
                    try {
                        return new AnlTabField(v);
                    } catch (FreeItemException e) {
                        throw new RuntimeException(e);
                    }
                },
                (k1,k2)->k1,
                TreeMap::new
        ));
        // The formulas are computed before the Berater and Mandant values are read from these
        // fields below.
        FormelParser fp = new FormelParser();
        fp.init(atfMap, new FormelFunctions(serviceProvider, user, buckr));
        fp.computeAllFormeln(false);
        tdf = new TableDescriptorFactory(source.toString(), con.getApplid());
        tdIterator = tdf.getTableDescriptors().iterator();
        this.charSet = charSet;
        // erster CSV-Reader und Mandant einlesen
        CSVReader mandCSVReader = new CSVReader2().setCharset(charSet);
        TableDescriptor tdMandant = tdf.getTableDescriptor(tdf.getMandantenTableUrl());
        // einen Mandanten vorbelegen
        if ("NO_MANDANT_URL".equals(tdMandant.getUrl())) {
            // hole die Werte aus dem Dialog-Tableau
            String mandNrFieldName = XML.getValueFromDocument(con.getApplid(), "Dialog",
                    "//feld[@isMandantField='X']",
                    "./@name"
            );
            // Without a dialog field flagged isMandantField='X' there is no source for the Mandant
            // number, so open fails.
            if (mandNrFieldName == null) {
                throw new Exception("Feld für Mandant im Dialog-Tableau nicht konfiguriert.");
            }
            AnlTabField mandNr = atfMap.get(mandNrFieldName);
            if (mandNr == null) {
                throw new Exception("Feld " + mandNrFieldName + " nicht vorhanden.");
            }
            // Builds a data group that holds only the Mandant number item. It is registered under
            // the factory's Mandant field name, which is the name getNextRecord uses to look it
            // up.
            hinzuzufuegen = new B3DataGroupItem();
            B2DataElementStringItem mandantItem = new B2DataElementStringItem(3);
            mandantItem.fromExternalString(mandNr.getDataItem().toExternalString());
            mandantItem.setFieldName(tdf.getMandantFieldName());
            hinzuzufuegen.registerItem(mandantItem, false, tdf.getMandantFieldName());
        }
        else {
            // When the Mandant file cannot be opened, hinzuzufuegen stays null, the check is
            // silently skipped and no Berater/Mandant values are attached to the records.
            if (mandCSVReader.open(null,
                    tdf.getDataDir() + "/" + tdMandant.getUrl(),
                    tdMandant.getFieldNames().toArray(new String[0])
            )) {
                try {
                    // Exactly one record is accepted; zero records or two and more both abort
                    // open, because every imported row receives the values of this single Mandant.
                    if (mandCSVReader.getRecordCount() == 0) {
                        throw new Exception("Kein Mandant in " + tdf.getMandantenTableUrl() + " gefunden.");
                    }
                    if (mandCSVReader.getRecordCount() > 1) {
                        throw new Exception("Mehr als ein Mandant in " + tdf.getMandantenTableUrl() + " gefunden.");
                    }
                    Map mandRecord = (Map) mandCSVReader.getNextRecord();
                    // The data group built from this record supplies the Berater and Mandant
                    // values that getNextRecord attaches to each row.
                    hinzuzufuegen = GDPdUHelper.createDataGroup(tdMandant, mandRecord);
                    // der Dialog kann mehrere Berater und Mandanten haben
                    // prüfe ob es dazu in der Datei passende Daten gibt
                    String beraterNrFieldName = XML.getValueFromDocument(con.getApplid(), "Dialog",
                            "//feld[dbfieldname='" + tdf.getInventarStammTableName() + tdf.getBeraterFieldName() + "']",
                            "./@name"
                    );
                    AnlTabField beraterNr = atfMap.get(beraterNrFieldName);

                    if (beraterNr == null) {
                        throw new Exception("Feld " + beraterNrFieldName + " nicht vorhanden.");
                    }
                    // Only the file value is trimmed before the comparison. For example, a dialog
                    // value "4711" matches a file value "4711  " but not "04711", and a mismatch
                    // stops open.
                    if (!beraterNr.getStringValue().equals(
                            hinzuzufuegen.getItemByFieldName(tdf.getBeraterFieldName()).toString().trim())
                    ) {
                        throw new Exception("Keine Import-Daten für Berater-Nr. " + beraterNr.getStringValue() + " vorhanden.");
                    }
                    // Same lookup and check for the Mandant number, again using the inventory
                    // master table name as prefix.
                    String mandNrFieldName = XML.getValueFromDocument(con.getApplid(), "Dialog",
                            "//feld[dbfieldname='" + tdf.getInventarStammTableName() + tdf.getMandantFieldName() + "']",
                            "./@name"
                    );
                    AnlTabField mandNr = atfMap.get(mandNrFieldName);
                    if (mandNr == null) {
                        throw new Exception("Feld " + mandNrFieldName + " nicht vorhanden.");
                    }
                    if (!mandNr.getStringValue().equals(
                            hinzuzufuegen.getItemByFieldName(tdf.getMandantFieldName()).toString().trim())
                    ) {
                        throw new Exception("Keine Import-Daten für Mandant-Nr. " + mandNr.getStringValue() + " vorhanden.");
                    }
                }
                finally {
                    // Closed in finally, so the Mandant file is released even when one of the
                    // checks throws.
                    mandCSVReader.close();
                }
            }
        }
        // öffne die erste vorhandene CSV-Datei.
        while (tdIterator.hasNext()) {
            td = tdIterator.next();
            // baue Dateinamen zusammen
            String csvFileName = tdf.getDataDir() + "/" + td.getUrl();
            csvReader = new CSVReader2().setCharset(charSet);
            File f = new File(csvFileName);
            // The loop stops at the first descriptor whose file exists and is not the Mandant
            // table. Descriptors passed over here are not visited again, and getNextRecord
            // continues with the one after it.
            if (f.exists() && !td.getUrl().equals(tdf.getMandantenTableUrl())) {
                csvReader.open(null,
                        csvFileName,
                        td.getFieldNames().toArray(new String[0])
                );
                break;
            }
        }
        return true;
    }

    /**
     * Closes only the current data file, because the Mandant reader was already closed in open.
     */
    public void close() throws Exception {
        if (csvReader != null) {
            csvReader.close();
        }
    }

    /**
     * Berechnet die Anzahl aller Datensätze in allen CSV-Dateien außer der Mandantentabelle
     */
    public int getRecordCount() {
        // Each file gets its own temporary reader, so counting does not move csvReader. A missing
        // file is logged as severe and adds nothing; for example, files with 10 and 5 records plus
        // one missing file give 15.
        int result = 0;
        for (TableDescriptor td: tdf.getTableDescriptors()) {
            if (!td.getUrl().equals(tdf.getMandantenTableUrl())) {
                CSVReader tempCSVReader = null;
                String csvFileName = this.tdf.getDataDir() + "/" + td.getUrl();
                File f = new File(csvFileName);
                if (f.exists()) {
                    tempCSVReader = new CSVReader2().setCharset(charSet);
                    try {
                        if (tempCSVReader.open(null, csvFileName, td.getFieldNames().toArray(new String[0]))) {
                            try {
                                result += tempCSVReader.getRecordCount();
                            } finally {
                                tempCSVReader.close();
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions from opening or counting are rethrown unchecked, since the
                        // method declares none.
                        throw new RuntimeException(e);
                    }
                }
                else {
                    B2Protocol.getInstance().severe("Keine Daten für " + td.getUrl() + " vorhanden.");
                }
            }
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Map<String, Object> getNextRecord() throws Exception {
        Map<String, Object> zeile;
        // The first call reads from the file that open left open.
        zeile = (Map) csvReader.getNextRecord();
        // Loops because the next file can be missing, the Mandant table or empty; in each case the
        // following descriptor is tried. This goes on until a record is found or the descriptors
        // run out, and then null is returned.
        while (zeile == null && tdIterator.hasNext()) {
            // The used-up reader is closed before it is replaced.
            csvReader.close();
            csvReader = new CSVReader2().setCharset(charSet);
            td = tdIterator.next();
            // bau Dateinamen zusammen
            String csvFileName = this.tdf.getDataDir() + "/" + td.getUrl();
            File f = new File(csvFileName);
            if (f.exists() && !td.getUrl().equals(tdf.getMandantenTableUrl())) {
                csvReader.open(null,
                        csvFileName,
                        td.getFieldNames().toArray(new String[0])
                );
                zeile = (Map) csvReader.getNextRecord();
            }
        }
        // The keys "@TD" and "@TDF" let consumers of the row see which table it came from and
        // reach the factory with its field names.
        if (zeile != null) {
            // Informationen anhängen
            zeile.put("@TD", td);
            zeile.put("@TDF", tdf);
            // Berater and Mandant values are attached only when the factory names those fields and
            // open found a Mandant. A column of the same name read from the file is overwritten.
            if (tdf.getBeraterFieldName() != null && hinzuzufuegen != null) {
                zeile.put(tdf.getBeraterFieldName(), hinzuzufuegen.getItemByFieldName(tdf.getBeraterFieldName()));
            }
            if (tdf.getMandantFieldName() != null && hinzuzufuegen != null) {
                zeile.put(tdf.getMandantFieldName(), hinzuzufuegen.getItemByFieldName(tdf.getMandantFieldName()));
            }
        }
        return zeile;
    }

    public TableDescriptorFactory getTableDescriptorFactory() {
        return tdf;
    }

    /**
     * Returns the table of the file currently being read, which is the table of the last returned
     * row.
     */
    public TableDescriptor getTableDescriptor() {
        return td;
    }

}
