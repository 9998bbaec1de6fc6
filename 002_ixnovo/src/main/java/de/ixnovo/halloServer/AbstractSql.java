package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataGroupItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * JDBC-Zugriff auf die Datenbank. Jede Instanz steht für eine Datenbank (eine URL); getInstance
 * der Unterklassen liefert je Datenbank dieselbe Instanz. Jeder Thread arbeitet auf einer eigenen
 * Verbindung, auf der beginTransaction/commit/rollback eine Transaktion klammern; außerhalb einer
 * Transaktion gilt autoCommit.
 * <p>
 * Parameter der Statements sind einfache Werte (String, Zahlen, Boolean, Datum, byte[], Stream)
 * oder Datenfelder: ein B2DataElementItem gibt seinen Wert, eine Gruppe die Werte all ihrer
 * DB-Felder in Feldreihenfolge (passend zu getInsertString/getWhereString der Gruppe).
 */
public abstract class AbstractSql {

	/**
	 * One instance per URL, shared by all threads.
	 */
	private static final Map<String, AbstractSql> INSTANCES = new ConcurrentHashMap<>();

	/**
	 * State per thread: useCount counts getConnection calls not yet released, transactionDepth is
	 * the nesting of beginTransaction, and rollbackOnly records that some level rolled back.
	 */
	private static class ThreadConnection {
		Connection con;
		int useCount;
		int transactionDepth;
		boolean rollbackOnly;
	}

	private final String url;
	private final String schema;
	private final String user;
	private final String password;
	/**
	 * The ThreadLocal belongs to the instance, so a thread holds one connection per database.
	 */
	private final ThreadLocal<ThreadConnection> threadConnection = ThreadLocal.withInitial(ThreadConnection::new);
	/**
	 * connections lets shutdown close every connection opened here; owners maps each thread to its
	 * connection so it can be closed once the thread has ended.
	 */
	private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
	private final Map<Thread, Connection> owners = new ConcurrentHashMap<>();

	protected AbstractSql(String url, String schema, String user, String password) {
		this.url = url;
		this.schema = schema;
		this.user = user;
		this.password = password;
	}

	/**
	 * Liefert die Instanz für die URL; legt sie beim ersten Mal über den Erzeuger an.
	 */
	protected static AbstractSql getInstance(String url, java.util.function.Function<String, AbstractSql> creator) {
		// computeIfAbsent runs the creator at most once per URL, even when threads race. The
		// creator must not itself call getInstance, because it runs inside the map update.
		return INSTANCES.computeIfAbsent(url, creator);
	}

	/**
	 * Liefert die bereits angelegte Instanz für die URL oder null.
	 */
	protected static AbstractSql findInstance(String url) {
		return INSTANCES.get(url);
	}

	/**
	 * "Derby", "MySql", "MariaDB", "MSSql", "Oracle", ...
	 */
	public abstract String getDataBaseType();

	/**
	 * JDBC-URL, mit der die Verbindungen geöffnet werden.
	 */
	public String getUrl() {
		return url;
	}

	// --- Verbindungen ------------------------------------------------------------------

	protected Connection openConnection() throws SQLException {
		Properties props = new Properties();
		// A null user or password is simply not passed to the driver.
		if (user != null)
			props.setProperty("user", user);
		if (password != null)
			props.setProperty("password", password);
		Connection con = DriverManager.getConnection(url, props);
		// A blank schema keeps the driver's default schema.
		if (schema != null && !schema.isBlank())
			con.setSchema(schema);
		return con;
	}

	private Connection threadConnection() throws SQLException {
		ThreadConnection tc = threadConnection.get();
		// A closed connection is replaced. The new connection starts outside any transaction, so
		// the old transaction depth is dropped. Connections of ended threads are cleaned up only
		// at this point.
		if (tc.con == null || tc.con.isClosed()) {
			closeConnectionsOfEndedThreads();
			tc.con = openConnection();
			tc.transactionDepth = 0;
			tc.rollbackOnly = false;
			connections.add(tc.con);
			owners.put(Thread.currentThread(), tc.con);
		}
		return tc.con;
	}

	/**
	 * Schließt die Verbindungen beendeter Threads.
	 */
	private void closeConnectionsOfEndedThreads() {
		// Removing entries while iterating a ConcurrentHashMap view is allowed and does not throw.
		for (Map.Entry<Thread, Connection> e : owners.entrySet()) {
			if (!e.getKey().isAlive()) {
				owners.remove(e.getKey());
				connections.remove(e.getValue());
				try {
					// Uncommitted work of an ended thread is rolled back, never committed.
					if (!e.getValue().getAutoCommit())
						e.getValue().rollback();
					e.getValue().close();
				} catch (SQLException ex) {
					B2Protocol.getInstance().printError(Level.FINE, ex);
				}
			}
		}
	}

	/**
	 * Die Verbindung des aktuellen Threads; mit releaseConnection zurückgeben.
	 */
	public Connection getConnection() throws SQLException {
		Connection con = threadConnection();
		// Every call needs a matching releaseConnection; the connection stays open either way.
		threadConnection.get().useCount++;
		return con;
	}

	/**
	 * Gibt eine mit getConnection geholte Verbindung zurück. Die Verbindung des Threads bleibt für
	 * ihn offen; eine fremde Verbindung wird geschlossen.
	 */
	public void releaseConnection(Connection con) {
		if (con == null)
			return;
		ThreadConnection tc = threadConnection.get();
		// The thread's own connection is never closed here, and the count never drops below 0.
		if (con == tc.con) {
			if (tc.useCount > 0)
				tc.useCount--;
		} else if (!connections.contains(con)) {
			try {
				con.close();
			} catch (SQLException e) {
				B2Protocol.getInstance().error(e);
			}
		}
	}

	public DatabaseMetaData getDatabaseMetaData() throws SQLException {
		return getConnection().getMetaData();
	}

	public String getSchema() throws SQLException {
		// A configured schema is returned without asking the database.
		return schema != null && !schema.isBlank() ? schema : threadConnection().getSchema();
	}

	public String getCatalog() throws SQLException {
		return threadConnection().getCatalog();
	}

	// --- Transaktionen -----------------------------------------------------------------

	/**
	 * Beginnt (geschachtelt) eine Transaktion auf der Verbindung des Threads.
	 */
	public void beginTransaction() throws SQLException {
		Connection con = threadConnection();
		ThreadConnection tc = threadConnection.get();
		// Only the outermost begin switches autoCommit off and clears the rollback flag. Example:
		// begin, begin, rollback, commit gives depths 2, 1, 0; the inner rollback sets
		// rollbackOnly, so the outer commit rolls back.
		if (tc.transactionDepth++ == 0) {
			tc.rollbackOnly = false;
			con.setAutoCommit(false);
		}
	}

	/**
	 * Beendet die Transaktion; erst die äußerste schreibt fest (oder verwirft, wenn eine innere
	 * zurückgesetzt wurde).
	 */
	public void commit() throws SQLException {
		ThreadConnection tc = threadConnection.get();
		// A commit without a preceding begin is ignored.
		if (tc.transactionDepth == 0 || tc.con == null)
			return;
		if (--tc.transactionDepth == 0)
			endTransaction(tc, !tc.rollbackOnly);
	}

	/**
	 * Setzt die Transaktion zurück; in einer geschachtelten Transaktion erst mit der äußersten.
	 */
	public void rollback() throws SQLException {
		ThreadConnection tc = threadConnection.get();
		// A rollback without a preceding begin is ignored.
		if (tc.transactionDepth == 0 || tc.con == null)
			return;
		// Marks the whole transaction, so a later commit of an outer level still rolls back.
		tc.rollbackOnly = true;
		if (--tc.transactionDepth == 0)
			endTransaction(tc, false);
	}

	private void endTransaction(ThreadConnection tc, boolean commit) throws SQLException {
		try {
			if (commit)
				tc.con.commit();
			else
				tc.con.rollback();
		} finally {
			// Runs even when commit or rollback throws, so the connection always returns to
			// autoCommit; the exception is still passed on.
			tc.rollbackOnly = false;
			tc.con.setAutoCommit(true);
		}
	}

	public boolean isInTransaction() {
		return threadConnection.get().transactionDepth > 0;
	}

	// --- Statements -------------------------------------------------------------------

	public ResultSet executeQuery(String sql, Object... params) throws SQLException, ParseException {
		B2Protocol.getInstance().finer(sql);
		PreparedStatement ps = threadConnection().prepareStatement(sql);
		try {
			setInParm(ps, params);
			// The statement closes together with the result set, so callers only need to close the
			// result set, for example with close(rs).
			ps.closeOnCompletion();
			return ps.executeQuery();
		} catch (SQLException | ParseException | RuntimeException e) {
			// On failure no result set reaches the caller, so the statement is closed here.
			ps.close();
			B2Protocol.getInstance().severe(sql);
			throw e;
		}
	}

	public int executeUpdate(String sql, Object... params) throws SQLException, ParseException {
		B2Protocol.getInstance().finer(sql);
		PreparedStatement ps = threadConnection().prepareStatement(sql);
		try {
			setInParm(ps, params);
			return ps.executeUpdate();
		} catch (SQLException | ParseException | RuntimeException e) {
			B2Protocol.getInstance().fine(sql);
			throw e;
		} finally {
			// Always closed; an update leaves no open statement behind.
			ps.close();
		}
	}

	/**
	 * Schließt das ResultSet und sein Statement.
	 */
	public void close(ResultSet rs) {
		if (rs == null)
			return;
		try {
			// Fetched before the result set is closed, because getStatement on a closed result set
			// throws.
			Statement st = rs.getStatement();
			rs.close();
			if (st != null)
				st.close();
		} catch (SQLException e) {
			B2Protocol.getInstance().error(e);
		}
	}

	/**
	 * Setzt die Parameter in das Statement. Gruppen werden in ihre DB-Felder aufgelöst; die Anzahl
	 * muss zu den Platzhaltern passen.
	 */
	public void setInParm(PreparedStatement ps, Object[] params) throws SQLException, ParseException {
		int index = 1;
		ParameterMetaData pmd = null;
		int expected = ps.getParameterMetaData().getParameterCount();
		if (params != null) {
			// Ein Feld unter den Parametern (z.B. varargs-Schlüssel) steht für seine Elemente
			params = java.util.Arrays.stream(params).flatMap(p -> p instanceof Object[] a ? java.util.Arrays.stream(a) : java.util.stream.Stream.of(p)).toArray();
			for (Object p : params) {
				if (p instanceof B2DataGroupItem) {
					// The group sets its own fields starting at index and returns the next free
					// index. Its fields skip the check below, but the final count check still
					// covers them.
					index = ((B2DataGroupItem) p).setInParm(ps, index);
					continue;
				}
				// Checked before setting, so a surplus value fails with its position.
				if (index > expected)
					throw new ParseException("Mehr Parameter als Platzhalter (" + expected + ")", index);
				if (p == null) {
					// Null needs a SQL type; if the driver cannot report parameter types, VARCHAR
					// is used.
					if (pmd == null)
						pmd = ps.getParameterMetaData();
					int type;
					try {
						type = pmd.getParameterType(index);
					} catch (SQLException e) {
						type = Types.VARCHAR;
					}
					ps.setNull(index, type);
				} else if (p instanceof B2DataElementItem) {
					((B2DataElementItem) p).setInParm(ps, index);
				} else if (p instanceof String) {
					ps.setString(index, (String) p);
				} else if (p instanceof Timestamp) {
					// Timestamp and java.sql.Date are checked before java.util.Date because they
					// extend it. A plain java.util.Date keeps its time of day as a Timestamp.
					ps.setTimestamp(index, (Timestamp) p);
				} else if (p instanceof java.sql.Date) {
					ps.setDate(index, (java.sql.Date) p);
				} else if (p instanceof java.util.Date) {
					ps.setTimestamp(index, new Timestamp(((java.util.Date) p).getTime()));
				} else if (p instanceof byte[]) {
					ps.setBytes(index, (byte[]) p);
				} else if (p instanceof InputStream) {
					ps.setBinaryStream(index, (InputStream) p);
				} else if (p instanceof Character || p instanceof Enum) {
					// Enums are stored by name and Characters as one-character strings.
					ps.setString(index, p instanceof Enum ? ((Enum<?>) p).name() : p.toString());
				} else {
					ps.setObject(index, p);
				}
				index++;
			}
		}
		// Example: 2 values for 3 placeholders fail with "2 Parameter für 3 Platzhalter". Surplus
		// plain values have already failed above; too few values, or a group that overruns, fail
		// here.
		if (index - 1 != expected)
			throw new ParseException(index - 1 + " Parameter für " + expected + " Platzhalter", index);
	}

	// --- Fehler ----------------------------------------------------------------------

	/**
	 * Prüft, ob der Fehler (oder eine seiner Ursachen) eine Schlüsselverletzung ist.
	 */
	public boolean isDuplicateKey(Throwable t) {
		// Walks both the cause chain and each SQLException's next-exception chain.
		for (; t != null; t = t.getCause()) {
			if (t instanceof SQLException) {
				for (SQLException e = (SQLException) t; e != null; e = e.getNextException()) {
					if (isDuplicateKey(e.getSQLState(), e.getErrorCode()))
						return true;
				}
			}
			if (t.getCause() == t)
				break;
		}
		return false;
	}

	/**
	 * SQLState 23505 (SQL-Standard, Derby) und die Fehlernummern der übrigen Datenbanken.
	 */
	protected boolean isDuplicateKey(String sqlState, int errorCode) {
		return "23505".equals(sqlState) || errorCode == 1062 || errorCode == 2627 || errorCode == 2601 || errorCode == 1;
	}

	/**
	 * Prüft, ob der Fehler "Tabelle nicht vorhanden" bedeutet.
	 */
	protected boolean isTableNotFound(SQLException e) {
		String state = e.getSQLState();
		return e.getErrorCode() == -204 || e.getErrorCode() == 942 || e.getErrorCode() == 1146
				|| "42X05".equals(state) || "42S02".equals(state) || "42P01".equals(state) || "S0002".equals(state);
	}

	// --- Blättern ---------------------------------------------------------------------

	/**
	 * Teil direkt hinter "select", z.B. " top 50 " (MS SQL); sonst " ".
	 */
	public String getSelectPrefix(int limit) {
		// The default adds nothing; databases that need a prefix override this method.
		return " ";
	}

	/**
	 * Sortierung und Begrenzung am Ende eines select: " order by x fetch first 50 rows only".
	 */
	public String getSelectSuffix(String orderBy, int limit) {
		StringBuilder sb = new StringBuilder();
		if (orderBy != null && !orderBy.isBlank())
			sb.append(" order by ").append(orderBy);
		// A limit of 0 or less adds no limit. Example: ("name", 50) gives " order by name fetch
		// first 50 rows only".
		if (limit > 0)
			sb.append(" fetch first ").append(limit).append(" rows only");
		return sb.toString();
	}

	// --- where-Klauseln ----------------------------------------------------------------

	public static void appendToWhere(StringBuffer where, B2DataElementItem item, String comparator, boolean compareString, int maxLen,
			boolean contains, String alias) {
		appendToWhere(where, item, comparator, "and", compareString, maxLen, contains, false, alias);
	}

	public static void appendToWhere(StringBuffer where, B2DataElementItem item, String comparator, String connector, boolean compareString,
			int maxLen, boolean contains, String alias) {
		appendToWhere(where, item, comparator, connector, compareString, maxLen, contains, false, alias);
	}

	public static void appendToWhere(StringBuffer where, B2DataElementItem item, String comparator, boolean compareString, int maxLen,
			boolean contains, boolean exact, String alias) {
		appendToWhere(where, item, comparator, "and", compareString, maxLen, contains, exact, alias);
	}

	/**
	 * Hängt eine Bedingung für das Feld an, z.B. "and i.bezeichnung like '%Tisch%' ". Leere Felder
	 * ergeben keine Bedingung.
	 *
	 * @param comparator    Vergleichsoperator ("=", "<=", ...)
	 * @param connector     Verknüpfung mit der vorigen Bedingung ("and", "or", "" für keine)
	 * @param compareString true: der Wert wird in Vergleichsform verglichen (Suchfelder)
	 * @param maxLen        größer 0: der Wert wird auf diese Länge gekürzt
	 * @param contains      true: bei "=" wird nach Teiltexten gesucht (like '%wert%')
	 * @param exact         true: immer genauer Vergleich, auch mit Platzhaltern
	 * @param alias         Tabellenalias vor dem Spaltennamen oder null
	 */
	public static void appendToWhere(StringBuffer where, B2DataElementItem item, String comparator, String connector, boolean compareString,
			int maxLen, boolean contains, boolean exact, String alias) {
		// A null or empty field adds nothing, not even the connector.
		if (item == null || item.isContentEmpty())
			return;
		// The DB field name is preferred; the field name is used only when it is null.
		String column = item.getDbFieldName() != null ? item.getDbFieldName() : item.getFieldName();
		if (alias != null && !alias.isEmpty())
			column = alias + "." + column;
		String value = (compareString ? item.toCompareString() : item.toInternalString()).trim();
		// The value is cut before quotes are doubled, so maxLen counts characters of the value.
		// Example: O'Neil becomes 'O''Neil'.
		if (maxLen > 0 && value.length() > maxLen)
			value = value.substring(0, maxLen);
		value = value.replace("'", "''");
		if (comparator == null || comparator.isBlank())
			comparator = "=";
		if (connector != null && !connector.isBlank())
			where.append(connector.trim()).append(" ");
		// Wildcards apply only with "=" and without exact: * becomes % and ? becomes _, so Ti*ch
		// gives like 'Ti%ch'.
		if (!exact && comparator.trim().equals("=") && (value.indexOf('*') >= 0 || value.indexOf('%') >= 0 || value.indexOf('?') >= 0)) {
			where.append(column).append(" like '").append(value.replace('*', '%').replace('?', '_')).append("' ");
		} else if (!exact && contains && comparator.trim().equals("=")) {
			where.append(column).append(" like '%").append(value).append("%' ");
		} else {
			where.append(column).append(comparator.trim()).append("'").append(value).append("' ");
		}
	}

	// --- Schema -----------------------------------------------------------------------

	/**
	 * Legt das Schema an bzw. bringt es auf den Stand des Skripts. Das Skript enthält je Zeile
	 * "version:statement" (Zeilen mit # sind Kommentare); ausgeführt werden alle Statements mit
	 * einer höheren Version als der in table.column eingetragenen, danach wird dort die Version der
	 * letzten Zeile eingetragen. Ein Skriptname, der nicht als Datei existiert, wird im Classpath
	 * gesucht.
	 *
	 * @param ignoreErrors true: fehlerhafte Statements werden protokolliert und übersprungen
	 */
	public void checkDBVersion(String scriptFile, String table, String column, boolean ignoreErrors) throws SQLException, ParseException, IOException {
		// -1 means the table is missing and 0 means no row, so a new database also runs the
		// statements of version 0.
		int installed = getInstalledVersion(table, column);
		List<String[]> statements = readScript(scriptFile);
		int scriptVersion = statements.isEmpty() ? 0 : Integer.parseInt(statements.get(statements.size() - 1)[0]);
		if (installed >= scriptVersion) {
			B2Protocol.getInstance().info("Datenbankversion " + installed + " ist aktuell.");
			return;
		}
		B2Protocol.getInstance().severe("Datenbank wird von Version " + installed + " auf " + scriptVersion + " gebracht (" + scriptFile + ").");
		for (String[] st : statements) {
			if (Integer.parseInt(st[0]) <= installed)
				continue;
			// No transaction is opened here, so outside a caller's transaction each statement
			// commits on its own.
			try {
				executeUpdate(st[1]);
			} catch (SQLException e) {
				if (!ignoreErrors) {
					B2Protocol.getInstance().severe(st[0] + ":" + st[1]);
					throw e;
				}
				// With ignoreErrors the version is still raised to the script version after failed
				// statements.
				B2Protocol.getInstance().warning(st[0] + ":" + st[1] + " -> " + e.getMessage());
			}
		}
		// Update first; a table without a row gets its version row inserted instead.
		if (executeUpdate("update " + table + " set " + column + "=?", scriptVersion) == 0)
			executeUpdate("insert into " + table + " (" + column + ") values(?)", scriptVersion);
	}

	private int getInstalledVersion(String table, String column) throws SQLException, ParseException {
		try {
			ResultSet rs = executeQuery("select " + column + " from " + table);
			try {
				return rs.next() ? rs.getInt(1) : 0;
			} finally {
				close(rs);
			}
		} catch (SQLException e) {
			// A missing table is reported as -1 so that all statements run.
			if (isTableNotFound(e))
				return -1;
			throw e;
		}
	}

	private static List<String[]> readScript(String scriptFile) throws IOException {
		InputStream is;
		File file = new File(scriptFile);
		if (file.isFile()) {
			is = new FileInputStream(file);
		} else {
			is = AbstractSql.class.getResourceAsStream(scriptFile.startsWith("/") ? scriptFile : "/" + scriptFile);
			if (is == null)
				throw new IOException("Skript " + scriptFile + " nicht gefunden.");
		}
		List<String[]> result = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// # must be the first character of the line; an indented # line is read as a
				// statement.
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				// The first colon separates the version, so statements may contain colons. An
				// index below 1 means no colon or an empty version.
				int idx = line.indexOf(':');
				if (idx < 1)
					throw new IOException("Zeile ohne Version in " + scriptFile + ": " + line);
				String statement = line.substring(idx + 1).trim();
				// Only one trailing semicolon is removed.
				if (statement.endsWith(";"))
					statement = statement.substring(0, statement.length() - 1);
				result.add(new String[] { line.substring(0, idx).trim(), statement });
			}
		}
		return result;
	}

	public String getPrimaryKeyName(String catalog, String schema, String tableName) throws SQLException {
		ResultSet rs = getDatabaseMetaData().getPrimaryKeys(catalog, schema, tableName);
		try {
			return rs.next() ? rs.getString("PK_NAME") : null;
		} finally {
			rs.close();
			// Releases the use taken by getDatabaseMetaData; threadConnection itself adds none.
			releaseConnection(threadConnection());
		}
	}

	public List<String> getPrimaryKeyColumns(String catalog, String schema, String tableName) throws SQLException {
		List<String[]> keys = new ArrayList<>();
		ResultSet rs = getDatabaseMetaData().getPrimaryKeys(catalog, schema, tableName);
		try {
			while (rs.next())
				keys.add(new String[] { rs.getString("KEY_SEQ"), rs.getString("COLUMN_NAME") });
		} finally {
			rs.close();
			// Releases the use taken by getDatabaseMetaData.
			releaseConnection(threadConnection());
		}
		// KEY_SEQ is read as text and sorted numerically, so 10 comes after 2.
		keys.sort((a, b) -> Integer.compare(Integer.parseInt(a[0]), Integer.parseInt(b[0])));
		List<String> result = new ArrayList<>();
		for (String[] k : keys)
			result.add(k[1]);
		return result;
	}

	/**
	 * Ein Attribut aus DatabaseMetaData.getColumns, z.B. "IS_AUTOINCREMENT".
	 */
	public String getColumnAttribute(String catalog, String schema, String tableName, String columnName, String attribute) throws SQLException {
		ResultSet rs = getDatabaseMetaData().getColumns(catalog, schema, tableName, columnName);
		try {
			// Null when the column is not found.
			return rs.next() ? rs.getString(attribute) : null;
		} finally {
			rs.close();
			// Releases the use taken by getDatabaseMetaData.
			releaseConnection(threadConnection());
		}
	}

	// --- Ende ------------------------------------------------------------------------

	/**
	 * Fährt alle geöffneten Datenbanken herunter (beim Beenden des Programms).
	 */
	public static void shutdownAll() {
		// shutdown removes each instance while the values are iterated, which a ConcurrentHashMap
		// allows.
		for (AbstractSql sql : INSTANCES.values())
			sql.shutdown();
	}

	/**
	 * Schließt alle Verbindungen dieser Datenbank.
	 */
	public void shutdown() {
		// Removes the entry only if the URL still maps to this instance, so a newer instance stays
		// registered.
		INSTANCES.remove(url, this);
		for (Connection con : connections) {
			try {
				if (!con.isClosed()) {
					// Open transactions are rolled back, never committed, before closing.
					if (!con.getAutoCommit())
						con.rollback();
					con.close();
				}
			} catch (SQLException e) {
				B2Protocol.getInstance().printError(Level.FINE, e);
			}
		}
		connections.clear();
		// Threads still holding a closed connection get a new one on next use, because
		// threadConnection checks isClosed.
		owners.clear();
	}
}
