package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Protocol;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Eingebettete Derby-Datenbank in einem Verzeichnis (Kai_dbName); wird beim ersten Zugriff
 * angelegt.
 */
public class Derby extends AbstractSql {

	private final String dbName;

	private Derby(String dbName, String url, String schema, String user, String password) {
		super(url, schema, user, password);
		this.dbName = dbName;
	}

	private static String url(String dbName) {
		// A full jdbc: URL is used as is. A plain directory name gets create=true, so the database
		// is created on first connect.
		return dbName.startsWith("jdbc:") ? dbName : "jdbc:derby:" + dbName + ";create=true";
	}

	public static AbstractSql getInstance(String dbName) {
		return getInstance(dbName, null, null, null);
	}

	public static AbstractSql getInstance(String dbName, String schema, String user, String password) {
		return getInstance(url(dbName), u -> new Derby(dbName, u, schema, user, password));
	}

	/**
	 * Schließt die Verbindungen zur Datenbank im Verzeichnis und fährt sie herunter, so dass ihre
	 * Dateien frei werden.
	 */
	public static void shutdown(String dbName) {
		// The lookup uses the same URL as getInstance, so the key matches.
		AbstractSql sql = findInstance(url(dbName));
		if (sql != null)
			sql.shutdown();
		else
			shutdownDatabase(dbName);
	}

	@Override
	public void shutdown() {
		super.shutdown();
		shutdownDatabase(dbName);
	}

	private static void shutdownDatabase(String dbName) {
		// Databases given as a jdbc: URL are not shut down here.
		if (dbName.startsWith("jdbc:"))
			return;
		try {
			// Derby reports a shutdown through an SQLException, never through a returned
			// connection.
			DriverManager.getConnection("jdbc:derby:" + dbName + ";shutdown=true");
		} catch (SQLException e) {
			// 08006: Datenbank wurde heruntergefahren, XJ004: war nicht gestartet
			if (!"08006".equals(e.getSQLState()) && !"XJ004".equals(e.getSQLState()))
				B2Protocol.getInstance().error(e);
		}
	}

	@Override
	public String getDataBaseType() {
		return "Derby";
	}
}
