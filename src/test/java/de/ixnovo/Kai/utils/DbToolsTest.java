/*
 * Runs the command-line database tools against one Derby database that is created once for the
 * whole class from /db/create.sql in a static temporary directory. Because the tests share that
 * database, each one works under its own mandant ("001" to "003") or its own table.
 * CleanUpFremdschluessel runs in a separate JVM from an installation-like bin directory with a
 * plain ini file. ReOrgMuster, ShrinkDerbyDB and DeleteLayoutCombinations are called in the test's
 * own process.
 */
package de.ixnovo.Kai.utils;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.utils.convert.DeleteLayoutCombinations;
import de.ixnovo.Kai.utils.convert.ShrinkDerbyDB;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.Derby;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Kommandozeilen-Tools auf der Kai-Datenbank (Derby, Schema aus /db/create.sql wie beim Start):
 * CleanUpFremdschluessel, ReOrgMuster, ShrinkDerbyDB und die Konvertierung DeleteLayoutCombinations.
 */
class DbToolsTest {

	@TempDir
	static Path dir;
	static String db;

	@BeforeAll
	static void createDb() throws Exception {
		db = dir.resolve("kai").toString();
		Derby.getInstance(db).checkDBVersion("/db/create.sql", "btfsystem", "dbversion", false);
	}

	/**
	 * haushalt is always "0000", which matches the haushalt argument that ReOrgMuster gets.
	 */
	static void inventar(AbstractSql sql, String mandant, String nummer, String bezeichnung, String invmuster) throws Exception {
		sql.executeUpdate("insert into inventar (mandant, haushalt, nummer, bezeichnung, invmuster) values (?,?,?,?,?)", mandant, "0000",
			nummer, bezeichnung, invmuster);
	}

	static List<String> column(AbstractSql sql, String select, Object... params) throws Exception {
		List<String> result = new ArrayList<>();
		ResultSet rs = sql.executeQuery(select, params);
		while (rs.next())
			result.add(rs.getString(1).trim());
		sql.close(rs);
		return result;
	}

	/** Startet das Tool wie die Installation: im Verzeichnis bin, neben ini/Server.ini */
	static String runInBin(Path bin, String... args) throws Exception {
		// The child JVM uses the same java executable and class path as the test, so it has the
		// tool classes and the Derby driver.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
			System.getProperty("java.class.path")));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(bin.toFile()).redirectErrorStream(true).start();
		// Error output is merged into standard output and read to the end before waiting, so the
		// child cannot block on a full pipe; the output is also the message if the exit code is
		// not 0.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	@Test
	void cleanUpFremdschluesselReportsThenDeletesOrphans() throws Exception {
		AbstractSql sql = Derby.getInstance(db);
		inventar(sql, "001", "100001", "Stuhl", "");
		// Only 100001 has an inventar row, so EXT-9 and EXT-20 point to missing items.
		for (String[] f : new String[][] {{"100001", "EXT-1"}, {"100009", "EXT-9"}, {"200000", "EXT-20"}})
			sql.executeUpdate("insert into inventarfremd (mandant, haushalt, nummer, fremdschluessel) values (?,?,?,?)", "001", "0000", f[0], f[1]);
		Derby.shutdown(db); // das Tool öffnet die Datenbank in seinem eigenen Prozess

		Path bin = Files.createDirectories(dir.resolve("inst/bin"));
		Files.createDirectories(dir.resolve("inst/ini"));
		// This ini is plain text, unlike the encrypted one in the ReOrgMuster test; user and
		// password stay empty.
		Files.writeString(dir.resolve("inst/ini/Server.ini"), "Kai_dbClass=Derby\nKai_dbName=" + db + "\nKai_dbUser=\nKai_dbPassword=\n");

		String report = runInBin(bin, CleanUpFremdschluessel.class.getName(), "REPORT", "001");
		assertTrue(report.contains("Inventar 100009 zu Fremdschlüssel EXT-9 nicht vorhanden."), report);
		assertTrue(report.contains("Inventar 200000 zu Fremdschlüssel EXT-20 nicht vorhanden."), report);
		// REPORT lists only the missing items and deletes nothing.
		assertFalse(report.contains("Inventar 100001 "), report);
		assertFalse(report.contains("gelöscht"), report);

		String delete = runInBin(bin, CleanUpFremdschluessel.class.getName(), "DELETE", "001");
		assertTrue(delete.contains("=> Datensatz gelöscht."), delete);
		// Afterwards only the row for 100001 remains in inventarfremd for mandant 001.
		assertEquals(List.of("100001"), column(Derby.getInstance(db), "select nummer from inventarfremd where mandant=?", "001"));
	}

	@Test
	void reOrgMusterRenumbersTemplatesAndTheirReferences() throws Exception {
		AbstractSql sql = Derby.getInstance(db);
		// Two templates match "98%", 970001 does not, and 100002 and 100003 refer to one template
		// each through invmuster.
		inventar(sql, "002", "980001", "Muster A", "");
		inventar(sql, "002", "980002", "Muster B", "");
		inventar(sql, "002", "970001", "anderes Muster", "");
		inventar(sql, "002", "100002", "Tisch", "980001");
		inventar(sql, "002", "100003", "Schrank", "980002");

		// die ini verschlüsselt wie die des Setups
		Path ini = dir.resolve("reorg.ini");
		try (FileOutputStream out = new FileOutputStream(ini.toFile())) {
			B2Utils.cryptStream(new ByteArrayInputStream(("Kai_dbClass=Derby\nKai_dbName=" + db + "\n").getBytes()), out);
		}
		// The arguments are ini, mandant, haushalt, number pattern and first new number. With
		// these, 980001 becomes 990001 and 980002 becomes 990002, and 970001 stays unchanged.
		ReOrgMuster.main(new String[] {ini.toString(), "002", "0000", "98%", "990001"});

		sql = Derby.getInstance(db);
		assertEquals(List.of("100002", "100003", "970001", "990001", "990002"),
			column(sql, "select nummer from inventar where mandant=? order by nummer", "002"));
		// The join follows invmuster to the template, so the assertions prove that references were
		// moved to the new numbers as well.
		String ref = "select m.bezeichnung from inventar i join inventar m on m.mandant=i.mandant and m.nummer=i.invmuster where i.mandant=? and i.nummer=?";
		assertEquals(List.of("Muster A"), column(sql, ref, "002", "100002"));
		assertEquals(List.of("Muster B"), column(sql, ref, "002", "100003"));
	}

	@Test
	void shrinkDerbyDbGivesFreePagesBack() throws Exception {
		AbstractSql sql = Derby.getInstance(db);
		sql.executeUpdate("create table ballast (txt varchar(2000))");
		// One 2000-character row doubled nine times gives 512 rows, about one megabyte; deleting
		// them leaves well over 100 free pages.
		sql.executeUpdate("insert into ballast values (?)", "x".repeat(2000));
		for (int i = 0; i < 9; i++)
			sql.executeUpdate("insert into ballast select txt from ballast");
		sql.executeUpdate("delete from ballast");
		// Derby's SYSCS_DIAG.SPACE_TABLE reports the free pages of APP.BALLAST, summed over its
		// parts.
		String freePages = "select sum(numfreepages) from table (syscs_diag.space_table('APP', 'BALLAST')) t";
		assertTrue(Integer.parseInt(column(sql, freePages).get(0)) > 100);

		ShrinkDerbyDB.main(new String[] {db});

		assertEquals("0", column(Derby.getInstance(db), freePages).get(0));
	}

	@Test
	void deleteLayoutCombinationsWarnsOfTooManyLevels() throws Exception {
		AbstractSql sql = Derby.getInstance(db);
		String insert = "insert into layoutdef (mandant, haushalt, userid, layout, level1, level2, level3, level4, level5, level6) values (?,?,?,?,?,?,?,?,?,?)";
		// unbenutzte Gruppenstufen bleiben leer
		sql.executeUpdate(insert, "003", "0000", "ADMIN", "KURZ", "HauptUnterTyp", "Raum", null, null, null, null);
		// LANG uses four group levels and KURZ two; only LANG may produce the warning.
		sql.executeUpdate(insert, "003", "0000", "ADMIN", "LANG", "GebaeudeEtageRaum", "HauptUnterTyp", "OrganisationBereich", "Status", null, null);
		List<String> warnungen = new ArrayList<>();
		// Collects the messages logged through B2Protocol; the handler is removed in finally so it
		// does not outlive this test.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				warnungen.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		B2Protocol.getInstance().addHandler(handler);
		try {
			DeleteLayoutCombinations.execute(sql);
		} finally {
			B2Protocol.getInstance().removeHandler(handler);
		}
		assertTrue(warnungen.contains("Konvertierung Listendefinition ADMIN/LANG: Zuviele Gruppenstufen vorhanden."), warnungen.toString());
		assertFalse(warnungen.toString().contains("ADMIN/KURZ"), warnungen.toString());
	}
}
