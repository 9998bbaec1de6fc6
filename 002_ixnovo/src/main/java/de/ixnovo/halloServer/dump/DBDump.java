/*
 * Exports selected tables into a directory of tab-separated text files and imports them back,
 * optionally with an XML description that holds each table's columns, JDBC types and row counts.
 * Export builds one select per Selector from its where text and column filters and encodes each
 * value as text. It then either writes the description after all tables or puts a column-name
 * header line at the top of every file. Import takes the columns from the description or from that
 * header line and matches them against the target table. It applies filters and value changes per
 * line and inserts everything in one transaction, which is rolled back on any failure.
 */
package de.ixnovo.halloServer.dump;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Export und Import von Tabelleninhalten in ein Verzeichnis: je Tabelle eine Datei
 * "&lt;tabelle&gt;.dat" (eine Zeile je Satz, Spalten durch Tabulator getrennt, \N für null,
 * Binärdaten Base64) und die Beschreibung ".metadata.xml" (Tabellen, Spalten mit JDBC-Typ,
 * Satzanzahl).
 */
public class DBDump {

	public static final String METADATA = ".metadata.xml";
	/**
	 * Marker for a SQL null. Because escape doubles every backslash, a real string made of a
	 * backslash and N is written as two backslashes and N, so it never matches this marker.
	 */
	private static final String NULL = "\\N";

	private DBDump() {
	}

	/**
	 * A column as read from result set metadata or from the description; type is a java.sql.Types
	 * constant that picks the branch in encode and decode.
	 */
	private static class Column {
		final String name;
		final int type;

		Column(String name, int type) {
			this.name = name;
			this.type = type;
		}
	}

	/**
	 * rows is the number of rows written on export or the count read from the description; a Table
	 * built from a header line keeps 0, and that 0 is passed as the total to progress.
	 */
	private static class Table {
		final String name;
		final List<Column> columns = new ArrayList<>();
		int rows;

		Table(String name) {
			this.name = name;
		}
	}

	// --- Auswahl ----------------------------------------------------------------------

	/**
	 * Auswahl der Tabellen mit Katalog und Schema der Datenbank.
	 */
	public static SelectorList createSelectorList(AbstractSql sql, ColumnFilterValues cfv, ColumnChangeValues ccv, List<String> tableNames)
			throws SQLException {
		String catalog = sql.getCatalog();
		String schema = sql.getSchema();
		SelectorList result = new SelectorList();
		for (String tableName : tableNames)
			result.add(catalog, schema, tableName, null, cfv, ccv, -1);
		return result;
	}

	/**
	 * Die Tabellennamen aus der Beschreibung eines Dumps.
	 */
	public static List<String> createTablenameListFromMetadata(String metadataFile) throws Exception {
		List<String> result = new ArrayList<>();
		// readMetadata throws when the file is missing; names come back in the order of the table
		// elements in the file.
		for (Table t : readMetadata(new File(metadataFile)).values())
			result.add(t.name);
		return result;
	}

	// --- Export -------------------------------------------------------------------------

	/**
	 * Schreibt die ausgewählten Tabellen in das Verzeichnis.
	 *
	 * @param info           zusätzliche Angaben für die Beschreibung (oder null)
	 * @param withMetadata   Beschreibung .metadata.xml schreiben
	 * @param deleteOldFiles vorhandene Dump-Dateien im Verzeichnis vorher löschen
	 * @param level          Protokollstufe der Tabellenmeldungen
	 */
	public static void executeExport(AbstractSql sql, String dir, SelectorList selectorList, Properties info, boolean withMetadata,
			boolean deleteOldFiles, Level level, DBDumpListener listener) throws Exception {
		File directory = new File(dir);
		// isDirectory is checked first because mkdirs returns false for a directory that already
		// exists.
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Verzeichnis " + dir + " kann nicht angelegt werden.");
		if (deleteOldFiles) {
			// Only .dat files and the description are removed, so other files stay; a failed
			// delete aborts before any table is written.
			File[] old = directory.listFiles((d, name) -> name.endsWith(".dat") || name.equals(METADATA));
			if (old != null)
				for (File f : old)
					if (!f.delete())
						throw new IOException("Datei " + f + " kann nicht gelöscht werden.");
		}
		List<Selector> selectors = selectorList.getAll();
		List<Table> tables = new ArrayList<>();
		int tableCount = 0;
		for (Selector selector : selectors) {
			progress(listener, level, "Exportiere Tabelle " + selector.getTableName(), tableCount, selectors.size(), 0, 0);
			Table table = exportTable(sql, directory, selector, listener, tableCount, selectors.size());
			// Without the description the column names must be in the file itself, so the header
			// is added once the table is written and its column list is known.
			if (!withMetadata)
				writeHeader(directory, table);
			tables.add(table);
			tableCount++;
		}
		// The description is written after all tables so that it carries their final row counts.
		if (withMetadata)
			writeMetadata(new File(directory, METADATA), tables, info);
		progress(listener, level, "Export beendet.", tableCount, selectors.size(), 0, 0);
	}

	private static Table exportTable(AbstractSql sql, File directory, Selector selector, DBDumpListener listener, int tableCount, int totalTables)
			throws Exception {
		// Table name and where text go into the SQL as they are, while filter values are bound as
		// parameters; for example where "x>1" plus filter mandant='001' gives "select * from t
		// where (x>1) and mandant=?".
		StringBuilder select = new StringBuilder("select * from ").append(selector.getTableName());
		List<Object> params = new ArrayList<>();
		List<String> conditions = new ArrayList<>();
		if (selector.getWhere() != null && !selector.getWhere().isBlank())
			conditions.add("(" + selector.getWhere() + ")");
		if (selector.getColumnFilterValues() != null) {
			for (String[] f : selector.getColumnFilterValues().get(selector.getTableName())) {
				conditions.add(f[0] + "=?");
				params.add(f[1]);
			}
		}
		if (!conditions.isEmpty())
			select.append(" where ").append(String.join(" and ", conditions));
		Table table = new Table(selector.getTableName());
		ResultSet rs = sql.executeQuery(select.toString(), params.toArray());
		try (BufferedWriter out = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(new File(directory, selector.getTableName() + ".dat")), StandardCharsets.UTF_8))) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				table.columns.add(new Column(md.getColumnName(i), md.getColumnType(i)));
			// The limit is checked after rs.next(). With maxRows 2 the third row is fetched but
			// not written; a negative value writes all rows.
			while (rs.next() && (selector.getMaxRows() < 0 || table.rows < selector.getMaxRows())) {
				for (int i = 1; i <= table.columns.size(); i++) {
					if (i > 1)
						out.write('\t');
					out.write(encode(rs, i, table.columns.get(i - 1).type));
				}
				out.write('\n');
				// Every 1000 rows the listener gets the running count; level null keeps these
				// messages out of the protocol.
				if (++table.rows % 1000 == 0)
					progress(listener, null, "Tabelle " + table.name, tableCount, totalTables, table.rows, 0);
			}
		} finally {
			// The writer is closed by try-with-resources first; the result set is then closed
			// through sql even when writing failed.
			sql.close(rs);
		}
		return table;
	}

	/**
	 * A file cannot be extended at its start in place, so the tab-joined header is written to a
	 * .tmp file, the data is copied after it, and the .tmp file is moved over the original.
	 */
	private static void writeHeader(File directory, Table table) throws IOException {
		File file = new File(directory, table.name + ".dat");
		File tmp = new File(directory, table.name + ".dat.tmp");
		List<String> names = new ArrayList<>();
		for (Column c : table.columns)
			names.add(c.name);
		try (java.io.OutputStream out = new FileOutputStream(tmp); java.io.InputStream in = new FileInputStream(file)) {
			out.write((String.join("\t", names) + "\n").getBytes(StandardCharsets.UTF_8));
			in.transferTo(out);
		}
		java.nio.file.Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Binary types become Base64, CLOBs and all other values their escaped string. Decimals use
	 * toPlainString, so for example 1E+3 is written as 1000, which new BigDecimal reads back on
	 * import.
	 */
	private static String encode(ResultSet rs, int i, int type) throws SQLException {
		switch (type) {
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY: {
			byte[] b;
			if (type == Types.BLOB) {
				Blob blob = rs.getBlob(i);
				b = blob == null ? null : blob.getBytes(1, (int) blob.length());
			} else {
				b = rs.getBytes(i);
			}
			return b == null ? NULL : Base64.getEncoder().encodeToString(b);
		}
		case Types.CLOB: {
			Clob clob = rs.getClob(i);
			return clob == null ? NULL : escape(clob.getSubString(1, (int) clob.length()));
		}
		case Types.DECIMAL:
		case Types.NUMERIC: {
			BigDecimal bd = rs.getBigDecimal(i);
			return bd == null ? NULL : bd.toPlainString();
		}
		default: {
			Object o = rs.getObject(i);
			return o == null ? NULL : escape(o.toString());
		}
		}
	}

	/**
	 * Escapes the characters that would break lines or fields; for example a value "a<TAB>b"
	 * becomes a, backslash, t, b and so stays in one field of one line.
	 */
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reverses escape. A backslash followed by t, n or r gives the control character, and followed
	 * by any other character gives that character, so two backslashes yield one. A lone backslash
	 * at the end is kept, and a string without any backslash is returned as it is.
	 */
	private static String unescape(String s) {
		if (s.indexOf('\\') < 0)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// --- Import -------------------------------------------------------------------------

	/**
	 * Spielt die ausgewählten Tabellen aus dem Verzeichnis ein (in einer Transaktion). Spalten,
	 * die es in der Zieltabelle nicht gibt, werden ausgelassen; Tabellen ohne Datei übersprungen.
	 *
	 * @param withMetadata Spalten aus .metadata.xml lesen (sonst erste Zeile der Datei: Spaltennamen)
	 * @param deleteBefore vorher die Zeilen der Tabelle löschen, die den Spaltenfiltern entsprechen
	 *                     (ohne Filter: alle)
	 * @param ignoreErrors Zeilen, die nicht eingefügt werden können, protokollieren und überspringen
	 * @param level        Protokollstufe der Tabellenmeldungen
	 */
	public static void executeImport(AbstractSql sql, String dir, SelectorList selectorList, boolean withMetadata, boolean deleteBefore,
			boolean ignoreErrors, Level level, DBDumpListener listener) throws Exception {
		File directory = new File(dir);
		// Description keys are lower-case table names, so the lookup below lowercases the
		// selector's name. Without a description the empty map leaves table null, and importTable
		// reads the header line instead.
		Map<String, Table> metadata = withMetadata ? readMetadata(new File(directory, METADATA)) : new LinkedHashMap<>();
		List<Selector> selectors = selectorList.getAll();
		sql.beginTransaction();
		try {
			int tableCount = 0;
			for (Selector selector : selectors) {
				progress(listener, level, "Importiere Tabelle " + selector.getTableName(), tableCount, selectors.size(), 0, 0);
				File file = new File(directory, selector.getTableName() + ".dat");
				Table table = metadata.get(selector.getTableName().toLowerCase());
				// A missing file, or a table absent from the description, only logs a message, and
				// the loop goes on with the next selector.
				if (!file.isFile() || (withMetadata && table == null)) {
					B2Protocol.getInstance().log(level, "Keine Daten für Tabelle " + selector.getTableName());
				} else {
					// The delete runs inside the same transaction, so a later failure brings the
					// deleted rows back through the rollback.
					if (deleteBefore)
						deleteRows(sql, selector);
					importTable(sql, file, table, selector, ignoreErrors, listener, tableCount, selectors.size());
				}
				tableCount++;
			}
			sql.commit();
			progress(listener, level, "Import beendet.", tableCount, selectors.size(), 0, 0);
		} catch (Exception | Error e) {
			sql.rollback();
			throw e;
		}
	}

	/**
	 * Uses the same column filters as the export, bound as parameters; without filters the where
	 * clause is left out and the whole table is emptied.
	 */
	private static void deleteRows(AbstractSql sql, Selector selector) throws Exception {
		List<String> conditions = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		if (selector.getColumnFilterValues() != null) {
			for (String[] f : selector.getColumnFilterValues().get(selector.getTableName())) {
				conditions.add(f[0] + "=?");
				params.add(f[1]);
			}
		}
		sql.executeUpdate("delete from " + selector.getTableName() + (conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions)),
				params.toArray());
	}

	private static void importTable(AbstractSql sql, File file, Table table, Selector selector, boolean ignoreErrors, DBDumpListener listener,
			int tableCount, int totalTables) throws Exception {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			// Without a description every header column is typed VARCHAR, so all values are
			// inserted as unescaped strings; an empty file returns before the target is examined.
			if (table == null) {
				table = new Table(selector.getTableName());
				String header = in.readLine();
				if (header == null)
					return;
				for (String name : header.split("\t"))
					table.columns.add(new Column(name, Types.VARCHAR));
			}
			// Spalten der Zieltabelle
			Map<String, Integer> targetColumns = new LinkedHashMap<>();
			List<String> autoIncrement = new ArrayList<>();
			java.sql.DatabaseMetaData dmd = sql.getDatabaseMetaData();
			// Columns are requested for all tables of the selector's catalog and schema and then
			// matched by name ignoring case; target names are stored upper-case for the lookup
			// below. The metadata connection is handed back through releaseConnection.
			ResultSet rs = dmd.getColumns(selector.getCatalog(), selector.getSchema(), null, null);
			try {
				while (rs.next()) {
					if (rs.getString("TABLE_NAME").equalsIgnoreCase(selector.getTableName())) {
						targetColumns.put(rs.getString("COLUMN_NAME").toUpperCase(), rs.getInt("DATA_TYPE"));
						if ("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")))
							autoIncrement.add(rs.getString("COLUMN_NAME"));
					}
				}
			} finally {
				rs.close();
				sql.releaseConnection(dmd.getConnection());
			}
			// No matching column means the table is not there, which aborts the import and rolls
			// back the transaction.
			if (targetColumns.isEmpty())
				throw new SQLException("Tabelle " + selector.getTableName() + " ist nicht vorhanden.");
			List<String[]> filters = selector.getColumnFilterValues() == null ? new ArrayList<>()
					: selector.getColumnFilterValues().get(selector.getTableName());
			List<String[]> changes = selector.getColumnChangeValues() == null ? new ArrayList<>()
					: selector.getColumnChangeValues().get(selector.getTableName());
			List<Integer> used = new ArrayList<>();
			List<String> names = new ArrayList<>();
			// Source columns missing in the target are dropped. used holds the positions of the
			// kept fields in each line, and names holds the matching insert columns, so the values
			// below follow the same order.
			for (int i = 0; i < table.columns.size(); i++) {
				String name = table.columns.get(i).name;
				// umgeschriebene Zeilen (anderer Mandant) erhalten neue Identitätswerte der Zieltabelle
				if (targetColumns.containsKey(name.toUpperCase()) && (changes.isEmpty() || autoIncrement.stream().noneMatch(name::equalsIgnoreCase))) {
					used.add(i);
					names.add(name);
				}
			}
			String insert = "insert into " + selector.getTableName() + " (" + String.join(", ", names) + ") values("
					+ String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
			int rows = 0;
			lines: for (String line = in.readLine(); line != null; line = in.readLine()) {
				// Limit -1 keeps trailing empty fields, so "a<TAB>" gives two fields instead of
				// one and the count check stays exact.
				String[] fields = line.split("\t", -1);
				if (fields.length != table.columns.size())
					throw new IOException(file + ": Zeile " + (rows + 1) + " hat " + fields.length + " statt " + table.columns.size() + " Spalten.");
				// A line is skipped when a filter column's value, unescaped and with \N read as
				// null, differs from the filter value; filter columns that are not in the file are
				// ignored.
				for (String[] f : filters) {
					int idx = indexOf(table, f[0]);
					if (idx >= 0 && !String.valueOf(f[1]).equals(NULL.equals(fields[idx]) ? null : unescape(fields[idx])))
						continue lines;
				}
				Object[] values = new Object[used.size()];
				for (int j = 0; j < used.size(); j++) {
					Column c = table.columns.get(used.get(j));
					values[j] = decode(fields[used.get(j)], c.type);
					// A change applies when the decoded value's text equals the old value, and the
					// value is then replaced by the new value as a string; for example an INTEGER
					// field "1" decodes to Long 1, matches old value "1" and is inserted as "2".
					for (String[] ch : changes)
						if (ch[0].equalsIgnoreCase(c.name) && values[j] != null && values[j].toString().equals(ch[1]))
							values[j] = ch[2];
				}
				try {
					sql.executeUpdate(insert, values);
				} catch (SQLException e) {
					// With ignoreErrors the failing line is only logged as a warning and still
					// counted. Otherwise the exception is rethrown with table and row number,
					// keeping SQL state and error code.
					if (!ignoreErrors)
						throw new SQLException(selector.getTableName() + ", Zeile " + (rows + 1) + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
					B2Protocol.getInstance().warning(selector.getTableName() + ", Zeile " + (rows + 1) + ": " + e.getMessage());
				}
				// rows counts the lines that passed the filters; the total given to progress is
				// the description's count, or 0 without one.
				if (++rows % 1000 == 0)
					progress(listener, null, "Tabelle " + table.name, tableCount, totalTables, rows, table.rows);
			}
			// Zähler der Identitätsspalten hinter den höchsten eingespielten Wert setzen
			if (sql.getDataBaseType().equals("Derby")) {
				// For each identity column the counter restarts one above the current maximum,
				// e.g. max 41 gives restart with 42; an empty table (max null) is left unchanged.
				for (String column : autoIncrement) {
					Long max = null;
					ResultSet rsMax = sql.executeQuery("select max(" + column + ") from " + selector.getTableName());
					try {
						if (rsMax.next() && rsMax.getObject(1) != null)
							max = rsMax.getLong(1);
					} finally {
						sql.close(rsMax);
					}
					if (max != null)
						sql.executeUpdate("alter table " + selector.getTableName() + " alter column " + column + " restart with " + (max + 1));
				}
			}
		}
	}

	/**
	 * Position of the column in the file's column list, ignoring case, or -1.
	 */
	private static int indexOf(Table table, String column) {
		for (int i = 0; i < table.columns.size(); i++)
			if (table.columns.get(i).name.equalsIgnoreCase(column))
				return i;
		return -1;
	}

	/**
	 * \N gives null. Binary types are Base64-decoded, floating and decimal types become
	 * BigDecimal, integer types Long, and date and time types are parsed from the formats their
	 * toString produced on export. Any other type gives the unescaped string; Boolean.valueOf
	 * yields false for anything but "true", ignoring case.
	 */
	private static Object decode(String field, int type) {
		if (NULL.equals(field))
			return null;
		switch (type) {
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return Base64.getDecoder().decode(field);
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return new BigDecimal(field);
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.BIGINT:
			return Long.valueOf(field);
		case Types.BOOLEAN:
		case Types.BIT:
			return Boolean.valueOf(field);
		case Types.DATE:
			return java.sql.Date.valueOf(field);
		case Types.TIME:
			return java.sql.Time.valueOf(field);
		case Types.TIMESTAMP:
			return java.sql.Timestamp.valueOf(field);
		default:
			return unescape(field);
		}
	}

	// --- Beschreibung -----------------------------------------------------------------

	private static void writeMetadata(File file, List<Table> tables, Properties info) throws IOException, XMLStreamException {
		// Writes the info pairs first, then one table element per table with name and rows and an
		// empty column element per column with name and numeric type; readMetadata reads exactly
		// these attributes.
		try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeStartElement("dump");
			if (info != null) {
				for (String key : info.stringPropertyNames()) {
					xml.writeStartElement("info");
					xml.writeAttribute("name", key);
					xml.writeAttribute("value", info.getProperty(key));
					xml.writeEndElement();
				}
			}
			for (Table t : tables) {
				xml.writeStartElement("table");
				xml.writeAttribute("name", t.name);
				xml.writeAttribute("rows", String.valueOf(t.rows));
				for (Column c : t.columns) {
					xml.writeEmptyElement("column");
					xml.writeAttribute("name", c.name);
					xml.writeAttribute("type", String.valueOf(c.type));
				}
				xml.writeEndElement();
			}
			xml.writeEndElement();
			xml.writeEndDocument();
			xml.close();
		}
	}

	/**
	 * A rows or type attribute that is not a number throws NumberFormatException. Tables are keyed
	 * by lower-case name in document order.
	 */
	private static Map<String, Table> readMetadata(File file) throws Exception {
		if (!file.isFile())
			throw new IOException("Beschreibung " + file + " fehlt.");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		Map<String, Table> result = new LinkedHashMap<>();
		NodeList tables = doc.getDocumentElement().getElementsByTagName("table");
		for (int i = 0; i < tables.getLength(); i++) {
			Element e = (Element) tables.item(i);
			Table t = new Table(e.getAttribute("name"));
			t.rows = Integer.parseInt(e.getAttribute("rows"));
			NodeList columns = e.getElementsByTagName("column");
			for (int j = 0; j < columns.getLength(); j++) {
				Element c = (Element) columns.item(j);
				t.columns.add(new Column(c.getAttribute("name"), Integer.parseInt(c.getAttribute("type"))));
			}
			result.put(t.name.toLowerCase(), t);
		}
		return result;
	}

	/**
	 * level null logs nothing and listener null skips the notification; a RuntimeException from
	 * the listener propagates and aborts the export or import.
	 */
	private static void progress(DBDumpListener listener, Level level, String message, int tables, int totalTables, int records, int totalRecords) {
		if (level != null)
			B2Protocol.getInstance().log(level, message);
		if (listener != null)
			listener.onProgress(message, tables, totalTables, records, totalRecords);
	}
}
