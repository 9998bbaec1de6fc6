/*
 * Runs filter jobs without a window: Typen import, export and undo, a Freifelder export and a
 * hand-built FilterCtrl with a validation pass. login assembles a DialogController without its
 * constructor, routes its connection straight to the IpLen10Service bean, mocks the user session
 * for company 001 and unit 0000 and registers the controller in B2DialogController's private
 * static instances map under DialogController.class; stop removes it and resets the caches. run
 * builds a filter from the list, swaps reader and writer for ones that use the given file and
 * polls until status is set. Results are checked through protocol lines, SQL queries and the
 * written XLSX file read back with POI.
 */
package de.ixnovo.Kai.filterCtrl;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.server.services.journalService.JournalServiceImpl;
import de.ixnovo.Kai.testsupport.KaiTestContext;
import de.ixnovo.ScreenItems2.B2DialogController;
import de.ixnovo.Translator.CSVReader;
import de.ixnovo.Translator.XLSWriter;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;

import java.awt.Component;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Der Filterlauf des Clients (FilterCtrl aus filter.csv mit TypenCtrl und dem Filter Typen) ohne
 * Fenster: Import aus einer CSV-Datei über die Caches und das Old-Kai in die Derby-Datenbank, Export
 * in eine Excel-Datei und Rücknahme des Imports. Statt der Dateiauswahl bekommen Reader und Writer
 * die Datei; der Dialog-Controller ist der angemeldete Client (Mandant 001, Buchungskreis 0000)
 * ohne sein Hauptfenster.
 */
class TypenFilterTest {

	@TempDir
	static Path dir;
	/**
	 * Set in login and used by rows and freifelderExport to reach the SQL bean.
	 */
	static AnnotationConfigApplicationContext ctx;

	@SuppressWarnings("unchecked")
	static Map<Class<?>, B2DialogController> instances() throws Exception {
		Field instances = B2DialogController.class.getDeclaredField("instances");
		instances.setAccessible(true);
		return (Map<Class<?>, B2DialogController>) instances.get(null);
	}

	@BeforeAll
	static void login() throws Exception {
		ctx = KaiTestContext.start(dir, JournalServiceImpl.class);
		// Objenesis creates the controller without running its constructor, so only the fields set
		// below hold values.
		DialogController dc = new ObjenesisStd().newInstance(DialogController.class);
		dc.con = new B2Connection(new Properties(), "Kai", "02.03");
		((RmiDispatcher) dc.con.getConnectionClient()).setService(ctx.getBean(IpLen10Service.class));
		dc.con.setUser("ADMIN", "");
		dc.cacheManager = new CacheManager(dc.con, "001");
		dc.user = mock(UserSession.class);
		// Each call builds a fresh key for 001/0000, so a caller changing the returned key cannot
		// affect later calls.
		when(dc.user.getManHH()).thenAnswer(i -> {
			DtaMandantPKey k = new DtaMandantPKey();
			k.mandant.fromExternalString("001");
			k.haushalt.fromExternalString("0000");
			return k;
		});
		instances().put(DialogController.class, dc);
		dc.cacheManager.get(HTypenCache.class).getAll(dc.user.getManHH()); // Old-Kai starten
	}

	@AfterAll
	static void stop() throws Exception {
		// Removing the controller and resetting the static caches keeps them from leaking into
		// later test classes.
		instances().remove(DialogController.class);
		CacheManager.resetCaches();
		KaiTestContext.stop(ctx);
	}

	static FilterCtrl<?> run(String name, String modus, Object file) throws Exception {
		FilterCtrl<?> fc = FilterCtrl.createFilterCtrl(FilterCtrl.getFilterList(name, modus).get(0));
		// Reader and writer are replaced only where the filter defined one; both ignore their
		// argument and use the same file.
		fc.reader = fc.reader == null ? null : new CSVReader() {
			@Override
			public boolean open(Component parent, Object source, boolean withHeadline) throws Exception {
				return super.open(parent, file, withHeadline);
			}
		};
		fc.writer = fc.writer == null ? null : new XLSWriter() {
			@Override
			public boolean open(Component parent, Object destination, Map<String, Map<Integer, String>> rdl, boolean overwrite) throws Exception {
				return super.open(parent, file, rdl, overwrite);
			}
		};
		fc.process(null, modus, null);
		// Waits up to about 30 seconds for status; on timeout the caller sees an empty status.
		for (int i = 0; i < 300 && fc.status.isEmpty(); i++)
			Thread.sleep(100);
		return fc;
	}

	static List<String> protocol(FilterCtrl<?> fc) {
		// Unlike type, key and data are trimmed here.
		return fc.protocolList.stream().map(p -> p.getType() + " " + p.getKey().trim() + " " + p.getData().trim()).collect(Collectors.toList());
	}

	static List<String> rows(String select) throws Exception {
		AbstractSql sql = ctx.getBean(KaiSQLBean.class).get();
		List<String> result = new ArrayList<>();
		// Every query takes one parameter, the company "001"; the first two columns are trimmed
		// and joined with "|".
		ResultSet rs = sql.executeQuery(select, "001");
		while (rs.next())
			result.add(rs.getString(1).trim() + "|" + rs.getString(2).trim());
		sql.close(rs);
		return result;
	}

	/** Die Zeilen des (einzigen) Blatts mit den angegebenen Spalten, getrennt durch ";" */
	static List<String> sheet(Path xlsx, String name, int... cols) throws Exception {
		List<String> lines = new ArrayList<>();
		try (Workbook wb = WorkbookFactory.create(xlsx.toFile())) {
			assertEquals(name, wb.getSheetName(0));
			for (Row r : wb.getSheetAt(0))
				lines.add(IntStream.of(cols).mapToObj(c -> new DataFormatter().formatCellValue(r.getCell(c))).collect(Collectors.joining(";")));
		}
		return lines;
	}

	@Test
	void importExportUndo() throws Exception {
		// HT1, HT1-U1 and HT2 are new; the second HT1 is a duplicate and HTX-U9 has no main type,
		// giving 3 processed and 2 errors.
		Path csv = Files.writeString(dir.resolve("typen.csv"),
			"haupttyp;untertyp;bezeichnung\nHT1;;Maschinen\nHT1;U1;Drehbank\nHT2;;Fahrzeuge\nHT1;;nochmal\nHTX;U9;ohne Haupttyp\n");
		FilterCtrl<?> imp = run("Typen", "Import", csv.toFile());
		assertEquals(List.of("INS HT1 Maschinen", "INS HT1-U1 Drehbank", "INS HT2 Fahrzeuge", "*** HT1 Typ bereits vorhanden.",
			"*** HTX-U9 Typ HTX nicht vorhanden."), protocol(imp));
		assertEquals("Typen Import beendet: 3 Datensätze verarbeitet, 2 Fehler.", imp.status);
		assertEquals(List.of("HT1|Maschinen", "HT2|Fahrzeuge"), rows("select haupttyp, bezeichnung from haupttypen where mandant=? order by haupttyp"));
		// Only the valid subtype U1 under HT1 was stored.
		assertEquals(List.of("HT1|U1"), rows("select haupttyp, untertyp from untertypen where mandant=?"));

		Path xlsx = dir.resolve("typen.xlsx");
		FilterCtrl<?> exp = run("Typen", "Export", xlsx.toFile());
		assertEquals("Typen Export beendet: 3 Datensätze verarbeitet, 0 Fehler.", exp.status, protocol(exp).toString());
		// The sheet holds the header plus the three stored types, a subtype as HT1;U1.
		assertEquals(List.of("haupttyp;untertyp;bezeichnung", "HT1;;Maschinen", "HT1;U1;Drehbank", "HT2;;Fahrzeuge"), sheet(xlsx, "Typen", 0, 1, 2));

		// Undo on the import controller removes the three records it inserted, which leaves both
		// tables empty.
		imp.process(null, "Undo", null);
		assertEquals("Typen: 3 Datensätze zurückgenommen, 0 Fehler.", imp.status, protocol(imp).toString());
		assertEquals(List.of(), rows("select haupttyp, bezeichnung from haupttypen where mandant=?"));
		assertEquals(List.of(), rows("select haupttyp, untertyp from untertypen where mandant=?"));
	}

	@Test
	void freifelderExport() throws Exception {
		AbstractSql sql = ctx.getBean(KaiSQLBean.class).get();
		// One formula free field; its columns sit at positions 2 to 28 of the export sheet, as
		// listed in the sheet call below.
		sql.executeUpdate("insert into freeitemsdef (mandant, haushalt, haupttyp, untertyp, name, bezeichnung, datatyp, len, scale, rubrik, pos,"
			+ " kategorie, formel, bemerkung) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", "001", "0000", " ", " ", "DOPPELT", "Doppelter Preis", "Zahlen", 10, 2,
			"KAUFM", 2, "Formel", "#PREIS * 2", "verdoppelt");
		Path xlsx = dir.resolve("freifelder.xlsx");
		FilterCtrl<?> exp = run("Freifelder", "Export", xlsx.toFile());
		assertEquals("Freifelder Export beendet: 1 Datensätze verarbeitet, 0 Fehler.", exp.status, protocol(exp).toString());
		assertEquals(List.of("name;bezeichnung;datatyp;len;scale;rubrik;kategorie;formel;bemerkung",
			"DOPPELT;Doppelter Preis;Zahlen;10;2;KAUFM;Formel;#PREIS * 2;verdoppelt"), sheet(xlsx, "Freifelder", 2, 3, 4, 5, 6, 16, 22, 23, 28));
	}

	/** Im Import mit Prüfdurchlauf zählen die Prüfzeilen (CHK) nicht als verarbeitete Sätze */
	@Test
	void pruefzeilenZaehlenNicht() throws Exception {
		Path csv = Files.writeString(dir.resolve("pruef.csv"), "haupttyp;untertyp;bezeichnung\nHP1;;eins\nHP2;;zwei\n");
		// Only the import hooks do work; export and undo return false, and each record adds one
		// CHK and one INS line.
		FilterCtrl<Object> fc = new FilterCtrl<Object>() {
			protected boolean withValidation() { return true; }
			protected boolean processImportValidationRecord(Object r) { protocol("CHK", "", "geprüft"); return true; }
			protected boolean processImportRecord(Object r) { protocol("INS", "", "importiert"); return true; }
			public boolean processExportRecord() { return false; }
			protected boolean processUndoRecord(Object o) { return false; }
			public String getType() { return "Prüfung"; }
		};
		// Without createFilterCtrl the filter and reader must be set by hand before process.
		fc.filter = new de.ixnovo.Kai.filter.standard.Typen();
		fc.reader = new CSVReader() {
			@Override
			public boolean open(Component parent, Object source, boolean withHeadline) throws Exception {
				return super.open(parent, csv.toFile(), withHeadline);
			}
		};
		fc.process(null, "Import", null);
		for (int i = 0; i < 300 && fc.status.isEmpty(); i++)
			Thread.sleep(100);
		assertEquals("Prüfung Import beendet: 2 Datensätze verarbeitet, 0 Fehler.", fc.status, protocol(fc).toString());
	}
}
