/*
 * Calls private static methods of ImportInfoma by reflection against two file databases. First the
 * Kai Derby database gets a connection record, and conget reads its properties. That database is
 * shut down, and the dbName from those properties opens an H2 database in SQL Server mode, where
 * getLastKoppelNummer scans [Fixed Asset]. Last, the record layout is read from the info/dialog
 * resource.
 */
package de.ixnovo.Kai.utils;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.XML;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.Derby;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ImportInfoma ohne seine Dialoge (Dateiauswahl, Meldung): die Verbindung zur INFOMA-Datenbank aus
 * der Kai-Verbindung lesen, die letzte vergebene KAI-Nummer in [Fixed Asset] finden und die
 * Satzbeschreibung der Importdatei (Resource info/dialog). Die INFOMA-Datenbank (SQL Server) ist
 * hier H2 im SQL-Server-Modus.
 */
class ImportInfomaTest {

	/**
	 * Matches on the method name only, not the parameter types, and takes the first declared
	 * match. The receiver is null because the methods are static.
	 */
	static Object call(String method, Object... args) throws Exception {
		for (Method m : ImportInfoma.class.getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				try {
					return m.invoke(null, args);
				} catch (InvocationTargetException e) {
					// Unwrapping the cause lets assertThrows and getMessage see the method's own
					// exception instead of the reflection wrapper.
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	@Test
	void connectionLastKaiNumberAndRecordLayout(@TempDir Path dir) throws Exception {
		// In H2, MSSQLServer mode accepts bracketed names such as [CRONUS$Fixed Asset].
		// DATABASE_TO_UPPER=FALSE keeps their case, and IGNORECASE=TRUE makes varchar comparisons
		// case-insensitive.
		String infomaUrl = "jdbc:h2:" + dir.resolve("infoma") + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE";
		String kaiDb = dir.resolve("kai").toString();
		AbstractSql kai = Derby.getInstance(kaiDb);
		// Creates the Kai schema from /db/create.sql, so the connections table exists.
		kai.checkDBVersion("/db/create.sql", "btfsystem", "dbversion", false);
		// configparams holds compressed properties text naming the table prefix and the INFOMA
		// database URL, for mandant 001 and name INFOMA.
		kai.executeUpdate("insert into connections (mandant, haushalt, name, bezeichnung, applid, configparams) values (?,?,?,?,?,?)", "001", " ",
			"INFOMA", "INFOMA Anlagenbuchhaltung", "info", B2Utils.compress("tablePrefix=CRONUS$\ndbClass=Derby\ndbName=" + infomaUrl + "\n"));

		Properties p = (Properties) call("conget", kai, "001", "INFOMA");
		assertEquals("CRONUS$", p.getProperty("tablePrefix"));
		assertEquals(infomaUrl, p.getProperty("dbName"));
		// A connection name with no record fails with a message that names it.
		Exception e = assertThrows(Exception.class, () -> call("conget", kai, "001", "SAP"));
		assertEquals("Verbindung SAP nicht vorhanden.", e.getMessage());
		// The Kai database is shut down before the INFOMA database is opened.
		Derby.shutdown(kaiDb);

		AbstractSql infoma = Derby.getInstance(p.getProperty("dbName"));
		try {
			infoma.executeUpdate("CREATE TABLE [CRONUS$Fixed Asset] ([No_] VARCHAR(20) PRIMARY KEY, [Description] VARCHAR(50))");
			// An empty [Fixed Asset] table yields 0.
			assertEquals(0, call("getLastKoppelNummer", "CRONUS$", infoma));
			for (String no : new String[] {"KAI7", "Kai3", "FA000100"})
				infoma.executeUpdate("INSERT INTO [CRONUS$Fixed Asset] ([No_], [Description]) VALUES (?, ?)", no, "vorhanden");
			// KAI7 and Kai3 both count whatever their case, and FA000100 is ignored, so the
			// highest is 7.
			assertEquals(7, call("getLastKoppelNummer", "CRONUS$", infoma));
			infoma.executeUpdate("INSERT INTO [CRONUS$Fixed Asset] ([No_], [Description]) VALUES (?, ?)", "Kai10", "vorhanden");
			// 10 beats 7, so the numbers are compared as numbers: as text, "Kai10" would sort
			// before "Kai7".
			assertEquals(10, call("getLastKoppelNummer", "CRONUS$", infoma));
		} finally {
			// The finally block releases the H2 database even when an assertion fails.
			infoma.shutdown();
		}

		// die Spalten der Importdatei in ihrer Reihenfolge, alle aus [Fixed Asset]
		B3DataGroupItem daten = new B3DataGroupItem();
		// The resource's items are registered into daten, and the field order below is the order
		// of the import file's columns.
		XML.registerItemsFromResource("info", "dialog", daten, true, false, true);
		assertEquals(List.of("[Fixed Asset].[No_]", "[Fixed Asset].[Description]", "[Fixed Asset].[Description 2]", "[Fixed Asset].[FA Class Code]",
			"[Fixed Asset].[FA Location Code]", "[Fixed Asset].[Serial No_]"), new ArrayList<>(daten.fieldNames()));
	}
}
