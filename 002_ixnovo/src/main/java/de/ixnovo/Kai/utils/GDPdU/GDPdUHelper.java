/*
 * Turns GDPdU table descriptions (JDOM elements held by TableDescriptor) into three outputs: an
 * XML tableau with one "feld" element per column, an SQL script of CREATE TABLE lines, and typed
 * data items that carry CSV rows into the database. createKaiSql calls createSqlStatement for each
 * table, and that method builds a tableau for the single table and reads back datatyp, len and
 * scale, so the type rules in createKaiTableau also decide the SQL column types. createDataItem
 * applies the same Numeric, Date and AlphaNumeric rules to build data elements. createDataGroup
 * clones a table's items and fills them from one CSV record. importData uses createDataGroup first
 * for the single client master row and then for every row of every other table.
 */
package de.ixnovo.Kai.utils.GDPdU;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.filterCtrl.ImportException;
import de.ixnovo.Translator.CSVReader;
import de.ixnovo.halloServer.AbstractSql;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class GDPdUHelper {

    /**
     * Formats the running field number as a literal 'A' followed by at least four digits, e.g. 10
     * becomes A0010 and 120 becomes A0120.
     */
    private static DecimalFormat fieldNameFormatter = new DecimalFormat("'A'0000");

    /**
     * Entfernt Leerzeichen, Punkte, Bindestriche, Prozentzeichen und Schrägstriche aus dem Feldnamen.
     */
    private static String normalizeFieldName(String fieldName) {
        // Example: "Anl.-Nr. 1" becomes "AnlNr1", because the dot, hyphen, second dot and space
        // all match the character class.
        return fieldName.replaceAll("[\\s\\.\\-\\%/]", "");
    }

    /** JDOM-Tableau-Dokument für die Felder der übergebenen Tabellen erzeugen.
     *
     * @param tdarr Tabellenbeschreibungen
     * @return Tableau-Dokument
     */
    public static Document createKaiTableau(TableDescriptor... tdarr) {
        Document result = new Document(new Element("tableau"));
        Element tableauRootElement = result.getRootElement();

        // Tableau-Attribute
        // Applikation
        tableauRootElement.setAttribute("applid", "?");
        tableauRootElement.setAttribute("mode", "?");
        tableauRootElement.setAttribute("version", "?");

        // Counts across all passed tables and is never reset, so field names stay unique in the
        // combined tableau. It is raised by 10 before each field, so the first field is A0010 and
        // the second is A0020.
        int fieldNr = 0;

        // Felder anlegen
        for ( TableDescriptor td : tdarr )
        {
            // Primary key variables of a table are numbered before its ordinary columns. Each
            // table element must have a VariableLength child, because getChildren is called on its
            // result directly.
            for (String childName : new String[]{"VariablePrimaryKey", "VariableColumn"}) {
                List<Element> variableList = td.getElement().getChild("VariableLength").getChildren(childName);

                for (Element variable : variableList) {
                    fieldNr += 10;

                    // K-A-I Feld
                    Element atfRootElement = new Element("feld");

                    atfRootElement.setAttribute("name", fieldNameFormatter.format(fieldNr));
                    atfRootElement.setAttribute("isData", "X");
                    addChild(atfRootElement, "bezeichnung", variable.getChildText("Description"));
                    addChild(atfRootElement, "modus", "C");
                    // The database column name is the descriptor's table prefix joined to the
                    // normalized variable name, unlike createDataItem, which uses the normalized
                    // name without a prefix.
                    addChild(atfRootElement, "dbfieldname", td.getTablePrefix() + normalizeFieldName(variable.getChildText("Name")));
                    // Serves only as the parent for kategorie, datatyp, len, scale and the other
                    // definition children added below.
                    Element atfDefinitionElement = addChild(atfRootElement, "definition", null);
                    addChild(atfDefinitionElement, "kategorie", "Manuell");

                    // Datentyp ermitteln
                    Element dataTypeElement = null;
                    // The type is chosen by checking Numeric, then Date, then AlphaNumeric. The
                    // first one present wins, and a variable with none of them aborts the whole
                    // tableau with a RuntimeException.
                    dataTypeElement = variable.getChild("Numeric");

                    if (dataTypeElement != null) // Numeric
                    {
                        addChild(atfDefinitionElement, "datatyp", "Zahlen");

                        // ggf. mit Nachkommastellen
                        Element impliedAccuracyElement = dataTypeElement.getChild("ImpliedAccuracy");

                        // ImpliedAccuracy takes precedence, and Accuracy is only read when
                        // ImpliedAccuracy is absent.
                        if (impliedAccuracyElement == null) {
                            impliedAccuracyElement = dataTypeElement.getChild("Accuracy");
                        }

                        if (impliedAccuracyElement == null) // keine Nachkommastellen
                        {
                            // Whole numbers get the full length of 14 with scale 0, which
                            // createSqlStatement turns into decimal(14,0).
                            addChild(atfDefinitionElement, "len", "14");
                            addChild(atfDefinitionElement, "scale", "0");
                        } else {
                            addChild(atfDefinitionElement, "withthousandseparator", "X");

                            // The accuracy text must be a plain integer, otherwise Integer.valueOf
                            // throws NumberFormatException. Example: accuracy 2 gives len 12 and
                            // scale 2, written to SQL as decimal(12,2).
                            int scale = Integer.valueOf(impliedAccuracyElement.getText()).intValue();
                            int len = 14 - scale;

                            addChild(atfDefinitionElement, "len", "" + len);
                            addChild(atfDefinitionElement, "scale", "" + scale);
                        }
                    } else { // kein Numeric
                        dataTypeElement = variable.getChild("Date");

                        if (dataTypeElement != null) // Datum
                        {
                            addChild(atfDefinitionElement, "datatyp", "Datum");

                            String dateFormat = null;
                            Element dateFormatElement = dataTypeElement.getChild("Format");

                            if (dateFormatElement != null) {
                                // Only the format text DD.MM.YYYY is accepted, and a missing
                                // Format element is treated the same way. Any other format leaves
                                // dateFormat null and triggers the exception below.
                                if (dateFormatElement.getText().equals("DD.MM.YYYY")) {
                                    dateFormat = "31.12.2004";
                                }
                            } else {
                                dateFormat = "31.12.2004";
                            }

                            if (dateFormat == null) {
                                throw new RuntimeException("Unbekanntes oder fehlendes Datums-Format in " + variable.getChildText("Name"));
                            }

                            addChild(atfDefinitionElement, "dateformat", dateFormat);
                        } else { // kein Datum
                            dataTypeElement = variable.getChild("AlphaNumeric"); // Text

                            if (dataTypeElement != null) {
                                addChild(atfDefinitionElement, "datatyp", "Text");

                                // Ermitteln der Feldlänge
                                Element maxLengthElement = variable.getChild("MaxLength");
                                String maxLength = null;

                                if (maxLengthElement != null) {
                                    maxLength = maxLengthElement.getText().trim();

                                    // Lengths are capped at 255, e.g. a MaxLength of 1000 becomes
                                    // 255 and ends up as varchar(255). Non-numeric text throws
                                    // NumberFormatException.
                                    if (Integer.valueOf(maxLength).intValue() > 255) {
                                        maxLength = "255";
                                    }
                                } else {
                                    maxLength = "255";
                                }

                                addChild(atfDefinitionElement, "len", maxLength);
                            } else { // nicht unterstützter Datentyp
                                throw new RuntimeException("Unbekannter Datentyp in " + variable.getChildText("Name"));
                            }
                        }
                    }

                    // Fields are appended in processing order, which is also the column order of
                    // the generated CREATE TABLE statement.
                    tableauRootElement.addContent(atfRootElement);
                }
            }
        }

        return result;
    }

    /**
     * Returns the new child rather than the parent, so callers can nest further elements under it,
     * as done with the definition element.
     */
    private static Element addChild(Element root, String name, String content) {
        Element e = new Element(name);

        e.addContent(content);
        root.addContent(e);

        return e;
    }

    private static final String[] sqlDialects = {"ORACLE", "MSSQL", "DEFAULT"};

    /**
     * Fixed file name under which importData looks up the client master descriptor. It matches the
     * client master URL the factory uses for the dava application.
     */
    private static final String MANDANT_URL = "MdtStamm.csv";
    private static final String BERATERNR = "BeraterNr";
    private static final String MANDNR = "MandNr";
    private static final String INVENTARNR = "InventarNr";

    public static void createKaiSql(TableDescriptorFactory tdf, String targetFileName) throws FileNotFoundException {
        // Versionsnummer
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // The version is the current day as an eight-digit yyyyMMdd number. It is written both
        // into btfsystem and into the final SETVERSION line.
        String version = sdf.format(new Date());

        // Creating the stream throws FileNotFoundException if the target file cannot be opened.
        // Each statement line starts with "0:" and is followed by an empty line.
        PrintStream ps = new PrintStream(targetFileName);

        ps.println("0:CREATE TABLE btfsystem (dbversion int)");
        ps.println();

        try // Datensätze
        {
            // The URLs come from the key set of the factory's HashMap, so the order of the CREATE
            // TABLE statements is not fixed.
            for (String url : tdf.getTableUrlList()) {
                // The NO_MANDANT_URL descriptor is built from a URL and a single item instead of
                // an index.xml Table element, so no table is generated for it.
                if (!"NO_MANDANT_URL".equals(url)) {
                    TableDescriptor td = tdf.getTableDescriptor(url);
                    StringBuffer sb = new StringBuffer();

                    sb.append("0:").append(createSqlStatement(td));

                    ps.println(sb);
                    ps.println();
                }
            }

            // Versionsnummer eintragen
            ps.println("0:INSERT INTO btfsystem (dbversion) VALUES(" + version + ")");
            // Unlike the statements above, this line is prefixed with the version number instead
            // of 0.
            ps.println(version + ":SETVERSION=" + version);
        } finally {
            ps.close();
        }
    }

    private static String createSqlStatement(TableDescriptor td) {
        StringBuffer sb = new StringBuffer();
        // The table name is the URL up to the first dot, e.g. "MdtStamm.csv" gives MdtStamm. A URL
        // without a dot is used unchanged.
        String tableName = td.getUrl();

        // Extension entfernen
        int idx = tableName.indexOf('.');
        if (idx != -1) {
            tableName = tableName.substring(0, idx);
        }

        sb.append("CREATE TABLE ").append(tableName).append(" (");

        // Alle Felder der Tabelle durchgehen und ...
        Document tableauDocument = createKaiTableau(td);
        // The tableau is built for this table alone, so its field names start again at A0010. Only
        // dbfieldname and the definition values are read from it.
        List<Element> atfElementList = tableauDocument.getRootElement().getChildren();

        // SQL erzeugen
        for (Element atfElement : atfElementList) {
            Element dbFieldNameElement = atfElement.getChild("dbfieldname");

            if (dbFieldNameElement != null) {
                sb.append(dbFieldNameElement.getText()).append(" ");

                // Datentyp ermitteln
                Element definitionElement = atfElement.getChild("definition");
                String datatyp = definitionElement.getChildText("datatyp");

                if (datatyp.equals("Zahlen")) {
                    // Numbers map to decimal(len,scale), dates to char(8) and text to
                    // varchar(len), using the values createKaiTableau wrote.
                    sb.append("decimal(").append(definitionElement.getChildText("len")).append(",").append(definitionElement.getChildText("scale")).append(")");
                } else if (datatyp.equals("Datum")) {
                    sb.append("char(8)");
                } else if (datatyp.equals("Text")) {
                    sb.append("varchar(").append(definitionElement.getChildText("len")).append(")");
                } else // Sicherheitshalber
                {
                    throw new RuntimeException("Unbekannter Datentyp in " + dbFieldNameElement.getText() + ": " + datatyp);
                }
            }

            // A separator follows every column including the last, and the closing clause is
            // appended after it.
            sb.append(", ");
        }

        sb.append("BUSINESS KEY(???))");

        return sb.toString();
    }

    public static B2DataElementItem createDataItem(Element element) {
        B2DataElementItem result = null;
        Element dataTypeElement = element.getChild("Numeric");

        if (dataTypeElement != null) // Numeric
        {
            // ggf. mit Nachkommastellen
            Element impliedAccuracyElement = dataTypeElement.getChild("ImpliedAccuracy");

            if (impliedAccuracyElement == null) {
                impliedAccuracyElement = dataTypeElement.getChild("Accuracy");
            }

            if (impliedAccuracyElement == null) {
                // The length of 14 matches the len that createKaiTableau writes for whole numbers.
                result = new B2DataElementIntegerItem(14, 1, false, false);
            } else {
                int scale = Integer.valueOf(impliedAccuracyElement.getText()).intValue();
                int len = 14 - scale;

                // Same arithmetic as in the tableau: accuracy 3 gives a decimal item of length 11
                // with scale 3.
                result = new B2DataElementDecimalItem(len, scale, 1);
            }
        } else { // kein Numeric
            dataTypeElement = element.getChild("Date");

            if (dataTypeElement != null) // Datum
            {
                int dateFormat = -1;
                Element dateFormatElement = dataTypeElement.getChild("Format");

                if (dateFormatElement != null) {
                    if (dateFormatElement.getText().equals("DD.MM.YYYY")) {
                        // Only DD.MM.YYYY or a missing Format element selects date format 4. Any
                        // other format keeps -1 and throws below.
                        dateFormat = 4;
                    }
                } else {
                    dateFormat = 4;
                }

                if (dateFormat == -1) {
                    throw new RuntimeException("Unbekanntes oder fehlendes Datums-Format in " + element.getChildText("Name"));
                }

                result = new B2DataElementDateItem(dateFormat);
            } else { // kein Datum
                dataTypeElement = element.getChild("AlphaNumeric"); // Text

                if (dataTypeElement != null) { // Maximale Feldlänge
                    Element maxLengthElement = element.getChild("MaxLength");
                    int maxLength;

                    if (maxLengthElement != null) {
                        // Unlike createKaiTableau, the text is parsed without trimming. Values are
                        // capped at 255 in the same way.
                        maxLength = Integer.valueOf(maxLengthElement.getText()).intValue();

                        if (maxLength > 255) {
                            maxLength = 255;
                        }
                    } else {
                        maxLength = 255;
                    }

                    String name = element.getChildText("Name");

                    // A field named InventarNr, in any letter case, becomes a key item instead of
                    // a plain string item, and database trimming of its strings is switched off.
                    if (INVENTARNR.equalsIgnoreCase(name)) {
                        result = new B2DataElementKeyItem(maxLength, 'X', ' ', 1, false);
                        result.setDBTrimStrings(false);
                    } else {
                        result = new B2DataElementStringItem(maxLength);
                    }
                } else { // nicht unterstützter Datentyp
                    throw new RuntimeException("Unbekannter Datentyp in " + element.getChildText("Name"));
                }
            }
        }

        // Every path that reaches here has set result, since the other branches throw. Field name
        // and database name are both the normalized variable name.
        if (result != null) {
            result.setFieldName(normalizeFieldName(element.getChildText("Name")));
            result.setDbFieldName(result.getFieldName());
        }

        return result;
    }

    /**
     * Joins only the String values, each followed by ";", in the map's iteration order. Example:
     * values "1", null and "x" give "1;x;".
     */
    public static String getRecordAsString(Map record) {
        StringBuffer recordAsString = new StringBuffer();

        for (Object value : record.values()) {
            if (value instanceof String)
                recordAsString.append(value).append(";");
        }

        return recordAsString.toString();
    }

    /** B3DataGroupItem aus einem gelesenen csv-Datensatz erzeugen.
     *
     * @param td Mit den Spalten
     * @param record Ein ganzer Datensatz
     * @return Gruppe mit den befüllten Feldern
     * @throws JDOMException
     * @throws ImportException wenn ein Feldwert nicht übernommen werden kann
     */
    public static B3DataGroupItem createDataGroup(TableDescriptor td, Map record) throws JDOMException, ImportException {
        B3DataGroupItem result = new B3DataGroupItem();

        // Fields that are missing from the record, or mapped to null, are not registered in the
        // group at all.
        for (String fieldName : td.getFieldNames()) {
            Object o = record.get(fieldName);
            if (null != o) {
                String value = o.toString();
                // The descriptor's item is cloned so that every record gets its own item and the
                // descriptor's template stays unchanged.
                B2DataElementItem item = (B2DataElementItem) td.getDataItem(fieldName).clone();

                try {
                    // Numeric items with an empty value skip parsing and go to fromExternalString
                    // with the empty string.
                    if (item instanceof B2DataElementNumericItem && value.length() > 0) {

                        // With a comma as decimal symbol, dots are thousands separators.
                        // "1.234,56" first loses the dot and then swaps the comma, giving
                        // "1234.56".
                        if (td.getDecimalSymbol().equals(",")) {
                            value = value.replaceAll("\\.", "").replaceAll(",", ".");
                        }

                        // String in BigDecimal umwandeln
                        value = value.replaceAll("'", "").trim();
                        if (value.length() == 0) {
                            value = "0";
                        }
                        BigDecimal bd;
                        // A NumberFormatException is logged here and rethrown. Being a
                        // RuntimeException, it is then caught below and wrapped in an
                        // ImportException.
                        try {
                            bd = new BigDecimal(value.replaceAll("'", "").trim());
                        } catch (NumberFormatException nfe) {
                            B2Protocol.getInstance().error(nfe);
                            throw nfe;
                        }

                        // Any fraction is dropped; values beyond the int range throw an
                        // ArithmeticException.
                        if (item instanceof B2DataElementIntegerItem) {
                            ((B2DataElementIntegerItem) item).setContent(bd.toBigInteger().intValueExact());
                        } else {
                            ((B2DataElementDecimalItem) item).setContent(bd);
                        }
                    } else {
                        if (item instanceof B2DataElementDateItem) {
                            item.fromExternalString(value);
                        } else {
                            item.fromExternalString(value);
                        }
                    }
                } catch (RuntimeException e) {
                    // Any runtime failure is logged with the item class, database field name and
                    // raw value, and the whole record is dumped. It is then reported as an
                    // ImportException naming the field and carrying the record's string values.
                    B2Protocol.protocol(0, "GDPdUHelper.createDataGroup: (" + item.getClass().getSimpleName() + ") " + item.getDbFieldName() + " = " + value);
                    B2Protocol.getInstance().error(e);
                    B2Utils.dumpMap("GDPdUHelper.createDataGroup", record);
                    throw new ImportException(fieldName, e.getMessage() + ": " + getRecordAsString(record));
                }

                result.registerItem(fieldName, item);
            }
        }

        return result;
    }

    /**
     * Lädt die csv-Daten in die Datenbank. Zuerst wird der Mandant angelegt, danach werden alle übrigen Tabellen
     * importiert; vorhandene Datensätze des Mandanten werden vorher gelöscht und die Mandanten-Felder in jedem
     * Datensatz mit denen des Mandanten belegt.
     *
     * @param tdf Tabellenbeschreibungen
     * @param sql Datenbankzugriff
     * @throws Exception
     */
    public static void importData(TableDescriptorFactory tdf, AbstractSql sql) throws Exception {
        // Import Mandanten-Daten
        B3DataGroupItem mandant = null;
        // A descriptor must be registered under MdtStamm.csv, because its URL and field names are
        // used directly below.
        TableDescriptor tdMandant = tdf.getTableDescriptor(MANDANT_URL);

        CSVReader csvReader = new CSVReader();
        // The CSV columns are named after the descriptor's field names. If open returns false,
        // mandant stays null and the check after this block aborts the import.
        if (csvReader.open(null, tdf.getDataDir() + "/" + tdMandant.getUrl(), tdMandant.getFieldNames().toArray(new String[0]))) {
            try {
                // Exactly one client record is allowed. Zero or more than one stops the import
                // before anything is inserted.
                if (csvReader.getRecordCount() == 0) {
                    throw new Exception("Kein Mandant in " + MANDANT_URL + " gefunden.");
                }
                if (csvReader.getRecordCount() > 1) {
                    throw new Exception("Mehr als ein Mandant in " + MANDANT_URL + " gefunden.");
                }

                // Tabelle MdtStamm
                mandant = createDataGroup(tdMandant, (Map) csvReader.getNextRecord());
                try {
                    // A duplicate key error is tolerated, so importing the same client again keeps
                    // the existing master row and continues with the tables.
                    sql.executeUpdate("insert into " + tdMandant.getName() + mandant.getInsertString(), new Object[]{mandant});
                } catch (SQLException e) {
                    if (!sql.isDuplicateKey(e)) {
                        throw e;
                    }
                }
            } finally {
                // Closed here because the same reader object is opened again for every other table
                // below.
                csvReader.close();
            }
        }

        if (mandant == null) {
            throw new Exception("Keine Mandanten-Daten gefunden.");
        }

        // Importiere alle Tabellen
        for (String url : tdf.getTableUrlList()) {
            TableDescriptor td = tdf.getTableDescriptor(url);

            // The client master was already imported above, so it is skipped in this loop.
            if (!td.getUrl().equals(MANDANT_URL)) {
                // Eventuell vorhandene alte Datensätze dieses Mandanten löschen
                try {
                    // Removes this client's earlier rows, matched by the BeraterNr and MandNr
                    // values of the client group. Failures here are only logged and do not stop
                    // the import.
                    sql.executeUpdate("delete from " + td.getName() + " where " + BERATERNR + "=? and " + MANDNR + "=?",
                            new Object[]{mandant.getItemByFieldName(BERATERNR), mandant.getItemByFieldName(MANDNR)});
                } catch (Exception e) {
                    B2Protocol.protocol(0, e.toString());
                }

                String csvFileName = tdf.getDataDir() + "/" + td.getUrl();

                // A table whose CSV file is absent is logged and skipped, not treated as an error.
                if (new File(csvFileName).exists()) {
                    if (csvReader.open(null, csvFileName, td.getFieldNames().toArray(new String[0]))) {
                        try {
                            Map record = (Map) csvReader.getNextRecord();
                            while (record != null) {
                                B3DataGroupItem grp = createDataGroup(td, record);
                                // Überschreibe die Werte, die ggf. vorhanden sind, mit denen des Mandanten
                                grp.registerItem(mandant.getItemByFieldName(BERATERNR));
                                grp.registerItem(mandant.getItemByFieldName(MANDNR));
                                try {
                                    // An insert failure is logged with the table name and
                                    // rethrown, which ends the whole import at this row.
                                    sql.executeUpdate("insert into " + td.getName() + grp.getInsertString(), new Object[]{grp});
                                } catch (Exception e) {
                                    B2Protocol.protocol(0, td.getName() + ": " + e.toString());
                                    throw e;
                                }
                                // Reading continues until getNextRecord returns null.
                                record = (Map) csvReader.getNextRecord();
                            }
                        } finally {
                            csvReader.close();
                        }
                    }
                } else {
                    B2Protocol.protocol(0, "Keine Daten für " + td.getUrl() + " vorhanden.");
                }
            }
        }
    }
}
