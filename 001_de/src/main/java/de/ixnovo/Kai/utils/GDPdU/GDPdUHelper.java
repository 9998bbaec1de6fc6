/*
 * Turns table descriptions from an XML index into field definitions, a CREATE TABLE script and
 * typed data items, and then imports CSV data into SQL tables. The caller passes in the
 * descriptors, which a TableDescriptorFactory prepares. createSqlStatement builds its column list
 * from createKaiTableau, so the column types match the tableau fields, and createDataItem applies
 * the same type rules to build prototype items. importData first loads the single client-master
 * record, then clears and refills every other table for that client. For each row, createDataGroup
 * clones the prototypes and parses the CSV values into them.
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
import java.math.RoundingMode;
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
	 * The pattern prints the letter A and then four digits, so field number 10 becomes "A0010" and
	 * 120 becomes "A0120".
	 */
	private static DecimalFormat fieldNameFormatter = new DecimalFormat("'A'0000");

	/**
	 * Used for both db column names and item field names, so the import and the generated script
	 * agree; for example "Anl.-Nr. %" becomes "AnlNr".
	 */
	private static String normalizeFieldName(String fieldName) {
		// Whitespace, ".", "-", "%", "/"
		return fieldName.replaceAll("[\\s\\.\\-\\%/]","");
	}

	/**
	 * Emits one "feld" per variable, primary keys before ordinary columns for each table, in
	 * argument order. Every variable needs a Numeric, Date or AlphaNumeric child, or a
	 * RuntimeException is thrown; the VariableLength child must be present.
	 */
	public static Document createKaiTableau(TableDescriptor ... tdarr) {
		Document result = new Document(new Element("tableau"));
		Element tableauRootElement = result.getRootElement();
		tableauRootElement.setAttribute("applid", "?");
		tableauRootElement.setAttribute("mode", "?");
		tableauRootElement.setAttribute("version", "?");
		// One counter runs across all descriptors, so two tables of 3 and 2 variables get names
		// A0010 through A0050 with no repeats.
		int fieldNr = 0;
		for (TableDescriptor td : tdarr) {
			for(String childName : new String[]{"VariablePrimaryKey", "VariableColumn"}) {
				List<Element> variableList = td.getElement().getChild("VariableLength").getChildren(childName);
				for(Element variable : variableList) {
					fieldNr += 10;
					Element atfRootElement = new Element("feld");
					atfRootElement.setAttribute("name", fieldNameFormatter.format(fieldNr));
					atfRootElement.setAttribute("isData", "X");
					addChild(atfRootElement, "bezeichnung", variable.getChildText("Description"));
					addChild(atfRootElement, "modus", "C");
					addChild(atfRootElement, "dbfieldname", td.getTablePrefix() + normalizeFieldName(variable.getChildText("Name")));
					Element atfDefinitionElement = addChild(atfRootElement, "definition", null);
					addChild(atfDefinitionElement, "kategorie", "Manuell");
					// The type is chosen by which child exists, tried in the order Numeric, then
					// Date, then AlphaNumeric.
					Element dataTypeElement = variable.getChild("Numeric"); // integer, decimal
					if (dataTypeElement != null) {
						addChild(atfDefinitionElement, "datatyp", "Zahlen");
						Element impliedAccuracyElement = dataTypeElement.getChild("ImpliedAccuracy");
						if (impliedAccuracyElement == null) { // Richtig wäre ImpliedAccuracy
							impliedAccuracyElement = dataTypeElement.getChild("Accuracy"); // Accuracy statt ImpliedAccuracy
						}
						// A number without any accuracy child is treated as a whole number: length
						// 14, scale 0.
						if (impliedAccuracyElement == null) {
							addChild(atfDefinitionElement, "len", "14");
							addChild(atfDefinitionElement, "scale", "0");
						} else {
							addChild(atfDefinitionElement, "withthousandseparator", "X");
							// Integer.valueOf throws NumberFormatException if the accuracy text is
							// not a plain integer.
							int scale = Integer.valueOf(impliedAccuracyElement.getText());
							// Scale 2 gives len 12 and scale 2, which createSqlStatement turns
							// into decimal(12,2).
							int len = 14 - scale;
							addChild(atfDefinitionElement, "len", ""+len);
							addChild(atfDefinitionElement, "scale", ""+scale);
						}
					} else {
						dataTypeElement = variable.getChild("Date");
						if (dataTypeElement != null) {
							addChild(atfDefinitionElement, "datatyp", "Datum");
							String dateFormat = null;
							Element dateFormatElement = dataTypeElement.getChild("Format");
							if (dateFormatElement != null) {
								// Only "DD.MM.YYYY" or a missing Format is accepted, and both
								// write the same dateformat value. Any other format leaves
								// dateFormat null and ends in the exception below.
								if (dateFormatElement.getText().equals("DD.MM.YYYY")) {
									dateFormat = "31.12.2004";
								}
							} else {
								dateFormat = "31.12.2004";
							}
							if (dateFormat == null)
								throw new RuntimeException("Unbekanntes oder fehlendes Datums-Format in "+variable.getChildText("Name"));
							addChild(atfDefinitionElement, "dateformat", dateFormat);
						} else {
							dataTypeElement = variable.getChild("AlphaNumeric");
							if (dataTypeElement == null)
								throw new RuntimeException("Unbekannter Datentyp in "+variable.getChildText("Name"));
							addChild(atfDefinitionElement, "datatyp", "Text");

							// MaxLength is read from the variable itself, not from the
							// AlphaNumeric child. It is capped at 255 and defaults to 255, so "
							// 300" gives "255" and "40" stays "40".
							Element maxLengthElement = variable.getChild("MaxLength");
							String maxLength = null;
							if (maxLengthElement != null) {
								maxLength = maxLengthElement.getText().trim();
								if(Integer.valueOf(maxLength) > 255) {
									maxLength = "255";
								}
							} else {
								maxLength = "255";
							}
							addChild(atfDefinitionElement, "len", maxLength);
						}
					}
					tableauRootElement.addContent(atfRootElement);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the new child so that callers can nest elements under it, as done for "definition".
	 */
	private static Element addChild(Element root, String name, String content) {
		Element e = new Element(name);
		e.addContent(content);
		root.addContent(e);
		return e;
	}

	private final static String[] sqlDialects = new String[] {"ORACLE","MSSQL","DEFAULT"};
	/**
	 * Client-master file that importData looks up, inserts first and then skips in its loop over
	 * the other tables.
	 */
	private final static String MANDANT_URL = "MdtStamm.csv";
	/**
	 * These two names serve both as column names in the delete statement and as the field names of
	 * the client items copied into every imported row.
	 */
	private final static String BERATERNR = "BeraterNr";
	private final static String MANDNR = "MandNr";
	/**
	 * The one field name, compared ignoring case, that createDataItem turns into a key item
	 * instead of a string item.
	 */
	private final static String INVENTARNR = "InventarNr";

	/**
	 * Every statement line is prefixed with "0:". The script ends by inserting the current day as
	 * a yyyyMMdd version and adding a SETVERSION line prefixed with that same version. The table
	 * order follows the factory's HashMap keys, so it is not fixed.
	 */
	public static void createKaiSql(TableDescriptorFactory tdf, String targetFileName) throws FileNotFoundException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String version = sdf.format(new Date());

		// Creates or truncates the target file and throws FileNotFoundException if it cannot be
		// opened.
		PrintStream ps = new PrintStream(targetFileName);
		ps.println("0:CREATE TABLE btfsystem (dbversion int)");
		ps.println();
		try {
			for (String url : tdf.getTableUrlList()) {
				// This placeholder descriptor is built by the factory from a single item rather
				// than from a table element, so no columns are derived for it.
				if("NO_MANDANT_URL".equals(url))
					continue;
				TableDescriptor td = tdf.getTableDescriptor(url);
				StringBuffer sb = new StringBuffer();
				sb.append("0:").append(createSqlStatement(td));
				ps.println(sb);
				ps.println();
			}
			ps.println("0:INSERT INTO btfsystem (dbversion) VALUES("+version+")");
			ps.println(version + ":SETVERSION="+version);
		} finally {
			ps.close();
		}
	}

	/**
	 * Maps "Zahlen" to decimal(len,scale), "Datum" to char(8) and "Text" to varchar(len), taking
	 * each value from the tableau built for this one descriptor.
	 */
	private static String createSqlStatement(TableDescriptor td) {
		StringBuffer sb = new StringBuffer();
		// Tabellenname ohne Dateiendung
		String tableName = td.getUrl();
		// Cuts at the first dot, so "InventarStamm.csv" becomes table "InventarStamm".
		int idx = tableName.indexOf('.');
		if(idx != -1)
			tableName = tableName.substring(0, idx);
		sb.append("CREATE TABLE ").append(tableName).append(" (");
		Document tableauDocument = createKaiTableau(td);
		List<Element> atfElementList = tableauDocument.getRootElement().getChildren();
		for(Element atfElement : atfElementList) {
			Element dbFieldNameElement = atfElement.getChild("dbfieldname");
			if(dbFieldNameElement != null) {
				sb.append(dbFieldNameElement.getText()).append(" ");
				Element definitionElement = atfElement.getChild("definition");
				String datatyp = definitionElement.getChildText("datatyp");
				if (datatyp.equals("Zahlen")) {
					sb.append("decimal(")
					.append(definitionElement.getChildText("len"))
					.append(",")
					.append(definitionElement.getChildText("scale"))
					.append(")");
				} else if (datatyp.equals("Datum")) {
					sb.append("char(8)");
				} else if (datatyp.equals("Text")) {
					sb.append("varchar(")
					.append(definitionElement.getChildText("len"))
					.append(")");
				} else {
					throw new RuntimeException("Unbekannter Datentyp in "+dbFieldNameElement.getText()+": "+datatyp);
				}
			}
			// Every field is followed by ", ", which separates the last column from the closing
			// clause appended below.
			sb.append(", ");
		}
		sb.append("BUSINESS KEY(???))");
		return sb.toString();
	}

	/**
	 * Uses the same type rules as createKaiTableau. A number without accuracy becomes an integer
	 * item of 14 digits, a number with accuracy becomes a decimal item of 14-scale digits, a date
	 * becomes a date item, and text becomes a string item capped at 255.
	 */
	public static B2DataElementItem createDataItem(Element element) {
		B2DataElementItem result = null;
		Element dataTypeElement = element.getChild("Numeric"); // integer, decimal
		if (dataTypeElement != null) {
			Element impliedAccuracyElement = dataTypeElement.getChild("ImpliedAccuracy");
			if (impliedAccuracyElement == null) { // Richtig wäre ImpliedAccuracy
				impliedAccuracyElement = dataTypeElement.getChild("Accuracy"); // Accuracy statt ImpliedAccuracy
			}
			if (impliedAccuracyElement == null) {
				result = new B2DataElementIntegerItem(14, 1, false, false);
			} else {
				int scale = Integer.valueOf(impliedAccuracyElement.getText());
				int len = 14 - scale;
				result = new B2DataElementDecimalItem(len, scale, 1);
			}
		} else {
			dataTypeElement = element.getChild("Date");
			if (dataTypeElement != null) {
				// Only serves as a validity flag; the date item is always built with 4.
				int dateFormat = -1;
				Element dateFormatElement = dataTypeElement.getChild("Format");
				if (dateFormatElement != null) {
					if (dateFormatElement.getText().equals("DD.MM.YYYY")) {
						dateFormat = 4;
					}
				} else {
					dateFormat = 4;
				}
				if (dateFormat == -1)
					throw new RuntimeException("Unbekanntes oder fehlendes Datums-Format in "+element.getChildText("Name"));
				result = new B2DataElementDateItem(4);
			} else {
				dataTypeElement = element.getChild("AlphaNumeric");
				if (dataTypeElement == null)
					throw new RuntimeException("Unbekannter Datentyp in "+element.getChildText("Name"));

				int maxLength;
				Element maxLengthElement = element.getChild("MaxLength");
				if (maxLengthElement != null) {
					// The text is parsed untrimmed, so whitespace around the number makes
					// Integer.valueOf throw NumberFormatException.
					maxLength = Integer.valueOf(maxLengthElement.getText());
					if(maxLength > 255) {
						maxLength = 255;
					}
				} else {
					maxLength = 255;
				}
				String name = element.getChildText("Name");
				// The field named InventarNr becomes a key item with setDBTrimStrings(false);
				// every other text field becomes a plain string item.
				if(INVENTARNR.equalsIgnoreCase(name)) {
					result = new B2DataElementKeyItem(maxLength, 'X', ' ', 1, false);
					result.setDBTrimStrings(false);
				} else {
					result = new B2DataElementStringItem(maxLength);
				}
			}
		}
		// Every branch above either assigns result or throws, so the item always gets its
		// normalized name as both field and db field name.
		if(result != null) {
			result.setFieldName(normalizeFieldName(element.getChildText("Name")));
			result.setDbFieldName(result.getFieldName());
		}
		return result;
	}

	/**
	 * Record als String ausgeben (fuer Fehlerausgaben)
	 */
	public static String getRecordAsString(Map record) {
		// Only String values are added, each followed by ";", in the map's values() order; an
		// empty map gives "".
		StringBuffer recordAsString = new StringBuffer();
		for (Object value : record.values()) {
			if(value instanceof String) {
				recordAsString.append(value).append(";");
			}
		}
		return recordAsString.toString();
	}

	/**
	 * DataGroup aus einem CSV-Record erzeugen
	 */
	public static B3DataGroupItem createDataGroup(TableDescriptor td, Map record) throws JDOMException, ImportException {
		// Fields that are missing or null in the record are not registered at all. Any
		// RuntimeException while filling a field is logged together with the record and rethrown
		// as an ImportException that names the field.
		B3DataGroupItem result = new B3DataGroupItem();
		for(String fieldName : td.getFieldNames()) {
			Object o = record.get(fieldName);
			if(o != null) {
				String value = o.toString();
				// The descriptor's item is cloned so that each record gets its own item and the
				// shared prototype keeps no values between rows.
				B2DataElementItem item = (B2DataElementItem) td.getDataItem(fieldName).clone();
				try {
					// An empty numeric string skips this branch and goes to fromExternalString in
					// the last else.
					if(item instanceof B2DataElementNumericItem && value.length() > 0) {
						// With "," as the decimal symbol, "1.234,56" becomes "1234.56". The dot is
						// removed first so the comma can then become the only decimal point.
						if(td.getDecimalSymbol().equals(",")) {
							value = value.replaceAll("\\.", ""); // Tausender-Trennzeichen entfernen
							value = value.replaceAll(",", "."); // Dezimalkomma durch Dezimalpunkt ersetzen
						}
						value = value.replaceAll("'", "").trim();
						// A value made only of apostrophes and spaces, such as " ' ", becomes 0.
						if(value.length() == 0) {
							value = "0";
						}
						BigDecimal bd;
						try {
							bd = new BigDecimal(value.replaceAll("'", "").trim());
						} catch (NumberFormatException nfe) {
							B2Protocol.getInstance().printError(nfe);
							throw nfe;
						}
						// An integer item gets the truncated int value, so fractions are dropped,
						// and values beyond int range are rejected.
						if(item instanceof B2DataElementIntegerItem) {
							((B2DataElementIntegerItem)item).setContent(bd.setScale(0, RoundingMode.DOWN).intValueExact());
						} else {
							((B2DataElementDecimalItem)item).setContent(bd);
						}
					} else if(item instanceof B2DataElementDateItem) {
						item.fromExternalString(value);
					} else {
						item.fromExternalString(value);
					}
				} catch (RuntimeException e) {
					B2Protocol.getInstance().severe("GDPdUHelper.createDataGroup: (" + item.getClass().getSimpleName() + ") "+item.getDbFieldName()+" = "+value);
					B2Protocol.getInstance().printError(e);
					B2Utils.dumpMap("GDPdUHelper.createDataGroup", record);
					throw new ImportException(fieldName, e.getMessage() + ": " + GDPdUHelper.getRecordAsString(record));
				}
				result.registerItem(fieldName, item);
			}
		}
		return result;
	}

	/**
	 * Daten fuer einen Mandanten aus dem Export importieren
	 * @param tdf Tabellenbeschreibungen
	 * @param sql aktuelle Sql-Verbindung
	 */
	@SuppressWarnings("unchecked")
    public static void importData(TableDescriptorFactory tdf, AbstractSql sql) throws Exception {
		// Exactly one client record must exist, otherwise the method throws. Failed deletes are
		// only logged, while a failed insert stops the import. A table without a CSV file is
		// logged and skipped.
		B3DataGroupItem mandant = null;
		// Mandantenstamm
		TableDescriptor tdMandant = tdf.getTableDescriptor(MANDANT_URL);
		CSVReader csvReader = new CSVReader();
		// If open returns false the block is skipped, mandant stays null and the check below
		// throws.
		if(csvReader.open(null, tdf.getDataDir()+"/"+tdMandant.getUrl(), tdMandant.getFieldNames().toArray(new String[0]))) {
			try {
				if(csvReader.getRecordCount() == 0) {
					throw new Exception("Kein Mandant in "+MANDANT_URL+" gefunden.");
				}
				if(csvReader.getRecordCount() > 1) {
					throw new Exception("Mehr als ein Mandant in "+MANDANT_URL+" gefunden.");
				}
				mandant = createDataGroup(tdMandant, (Map) csvReader.getNextRecord());
				try {
					sql.executeUpdate("insert into "+tdMandant.getName()+mandant.getInsertString(),
							new Object[]{mandant});
				} catch (SQLException e) {
					// A duplicate key means this client is already stored, so a repeated import
					// goes on.
					if(sql.isDuplicateKey(e)) {
						// continue - Mandant ist schon vorhanden
					} else {
						throw e;
					}
				}
			} finally {
				csvReader.close();
			}
		}
		if(mandant == null) {
			throw new Exception("Keine Mandanten-Daten gefunden.");
		}
		// restliche Tabellen
		for (String url : tdf.getTableUrlList()) {
			TableDescriptor td = tdf.getTableDescriptor(url);
			if(!td.getUrl().equals(MANDANT_URL)) {
				// Daten löschen
				try {
					// Removes this client's earlier rows before the insert, so re-importing
					// replaces the rows for this client and keeps no duplicates.
					sql.executeUpdate("delete from "+td.getName()+" where "+BERATERNR+"=? and "+MANDNR+"=?",
						new Object[] {
							mandant.getItemByFieldName(BERATERNR),
							mandant.getItemByFieldName(MANDNR)
						});
				} catch(Exception e) {
					B2Protocol.getInstance().severe(e.toString());
				}
				// neue Daten importieren
				String csvFileName = tdf.getDataDir()+"/"+td.getUrl();
				// The one CSVReader is reused for every table; each open is paired with a close in
				// finally.
				if(new File(csvFileName).exists()) {
					if(csvReader.open(null, csvFileName, td.getFieldNames().toArray(new String[0]))) {
						try {
							Map record = (Map) csvReader.getNextRecord();
							while(record != null) {
								B3DataGroupItem grp = createDataGroup(td, record);
								// Berater und Mandant aus dem Mandantenstamm in Datengruppen-Objekt übernehmen
								grp.registerItem(mandant.getItemByFieldName(BERATERNR));
								grp.registerItem(mandant.getItemByFieldName(MANDNR));
								try {
									sql.executeUpdate("insert into "+td.getName()+grp.getInsertString(),
											new Object[]{grp});
								} catch(Exception e) {
									B2Protocol.getInstance().severe(td.getName()+": "+e.toString());
									// The failure is logged with the table name and rethrown,
									// which ends the whole import.
									throw e;
								}
								record = (Map) csvReader.getNextRecord();
							}
						} finally {
							csvReader.close();
						}
					}
				} else {
					// evtl. keine Daten vorhanden
					B2Protocol.getInstance().severe("Keine Daten für "+td.getUrl()+" vorhanden.");
				}
			}
		}
	}
}
