/*
 * Builds small GDPdU exports as index.xml text in temporary directories and checks three layers.
 * TableDescriptorFactory keeps only the tables of an application and adds client-number items.
 * GDPdUHelper turns column descriptions and CSV field maps into typed data items. GDPdUImport.main
 * writes a dialog.xml tableau and a create.sql script. The helpers table, col and export put the
 * XML together, so each test names only the columns it needs.
 */
package de.ixnovo.Kai.utils.GDPdU;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.filterCtrl.ImportException;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GDPdU: index.xml eines Exports lesen (TableDescriptorFactory je Anwendung), Spalten und Sätze in
 * Datenelemente umsetzen (GDPdUHelper) und daraus Tableau und SQL-Skript erzeugen (GDPdUImport).
 */
class GDPdUTest {

	/**
	 * The table Name is the URL without ".csv". DecimalSymbol is left out when null, as for
	 * KONTEN. Columns are placed inside VariableLength in the order given.
	 */
	static String table(String url, String decimalSymbol, String... columns) {
		StringBuilder sb = new StringBuilder("<Table><URL>" + url + "</URL><Name>" + url.replace(".csv", "") + "</Name>");
		if (decimalSymbol != null)
			sb.append("<DecimalSymbol>").append(decimalSymbol).append("</DecimalSymbol>");
		sb.append("<VariableLength>");
		for (String c : columns)
			sb.append(c);
		return sb.append("</VariableLength></Table>").toString();
	}

	/**
	 * kind is the element name, for example VariablePrimaryKey or VariableColumn. The Description
	 * gets " (Text)" appended, and the tableau test reads it back as bezeichnung.
	 */
	static String col(String kind, String name, String type) {
		return "<" + kind + "><Name>" + name + "</Name><Description>" + name + " (Text)</Description>" + type + "</" + kind + ">";
	}

	/**
	 * These type fragments are appended inside a column element after its Description.
	 */
	static final String ALPHA20 = "<AlphaNumeric/><MaxLength>20</MaxLength>";
	static final String NUM = "<Numeric/>";

	/** Ein Export mit den angegebenen Tabellen-Elementen in dir */
	static Path export(Path dir, String... tables) throws Exception {
		// createDirectories allows nested export directories such as MD01 below the temp
		// directory.
		Files.createDirectories(dir);
		// All tables go into one Media element, after a fixed DataSupplier block.
		Files.writeString(dir.resolve("index.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DataSet><Version>1.0</Version>"
			+ "<DataSupplier><Name>Steuerbüro</Name><Location>Musterstadt</Location><Comment>Test</Comment></DataSupplier><Media><Name>1</Name>"
			+ String.join("", tables) + "</Media></DataSet>");
		return dir;
	}

	/**
	 * The dav2 factory needs Mandantendaten.csv to exist; without it construction fails, as the
	 * factory test shows. Bnr and Mnr are its two key columns.
	 */
	static final String MANDANT_DAV2 = table("Mandantendaten.csv", ",", col("VariablePrimaryKey", "Bnr", NUM), col("VariablePrimaryKey", "Mnr", NUM));
	/**
	 * Uses a decimal comma. The hyphen in "Anschaffungs-Kosten" disappears in the field name
	 * AnschaffungsKosten. MaxLength 300 is above the 255 cap checked in the tableau.
	 */
	static final String STAMM = table("InventarStamm.csv", ",", col("VariablePrimaryKey", "InventarNr", ALPHA20),
		col("VariableColumn", "Bezeichnung", "<AlphaNumeric/><MaxLength>300</MaxLength>"),
		col("VariableColumn", "Zugangsdatum", "<Date><Format>DD.MM.YYYY</Format></Date>"),
		col("VariableColumn", "Anschaffungs-Kosten", "<Numeric><Accuracy>2</Accuracy></Numeric>"));
	/**
	 * Uses a decimal point and ImpliedAccuracy. The blank in "Rest Wert" disappears, giving
	 * RestWert.
	 */
	static final String ENTWICKLUNG = table("Inventarentwicklung.csv", ".", col("VariablePrimaryKey", "InventarNr", ALPHA20),
		col("VariablePrimaryKey", "Jahr", NUM), col("VariableColumn", "Rest Wert", "<Numeric><ImpliedAccuracy>2</ImpliedAccuracy></Numeric>"));
	/**
	 * Has no DecimalSymbol and belongs to neither application, so every test expects it to be
	 * ignored.
	 */
	static final String KONTEN = table("Kontenplan.csv", null, col("VariablePrimaryKey", "Konto", NUM));

	@Test
	void importWritesTableauAndSqlScript(@TempDir Path dir) throws Exception {
		// The export holds four tables, but the call below names only two of them.
		Path src = export(dir.resolve("MD01"), MANDANT_DAV2, STAMM, ENTWICKLUNG, KONTEN);
		Path out = Files.createDirectories(dir.resolve("out"));

		// The arguments are the source directory, the application, the output directory and then
		// the table URLs to take over.
		GDPdUImport.main(new String[] {src.toString(), "dav2", out.toString(), "InventarStamm.csv", "Inventarentwicklung.csv"});

		Document tableau = new SAXBuilder().build(out.resolve("dialog.xml").toFile());
		List<Element> felder = tableau.getRootElement().getChildren("feld");
		// Seven fields numbered in steps of ten: the four columns of InventarStamm followed by the
		// three of Inventarentwicklung. Mandantendaten has no tableau fields.
		assertEquals(List.of("A0010", "A0020", "A0030", "A0040", "A0050", "A0060", "A0070"),
			felder.stream().map(f -> f.getAttributeValue("name")).collect(Collectors.toList()));
		assertEquals("InventarStamm.InventarNr", felder.get(0).getChildText("dbfieldname"));
		assertEquals("InventarNr (Text)", felder.get(0).getChildText("bezeichnung"));
		Element bez = felder.get(1).getChild("definition");
		assertEquals("Text", bez.getChildText("datatyp"));
		assertEquals("255", bez.getChildText("len")); // MaxLength höchstens 255
		// The Date format DD.MM.YYYY comes out as this fixed example date in the field definition.
		assertEquals("31.12.2004", felder.get(2).getChild("definition").getChildText("dateformat"));
		Element kosten = felder.get(3).getChild("definition");
		assertEquals("InventarStamm.AnschaffungsKosten", felder.get(3).getChildText("dbfieldname"));
		assertEquals("Zahlen", kosten.getChildText("datatyp"));
		// Numeric with Accuracy 2 becomes length 12 with scale 2, matching decimal(12,2) in the
		// script.
		assertEquals("12", kosten.getChildText("len"));
		assertEquals("2", kosten.getChildText("scale"));
		assertEquals("Inventarentwicklung.RestWert", felder.get(6).getChildText("dbfieldname"));

		List<String> sql = Files.readAllLines(out.resolve("create.sql"));
		// Script lines carry a "0:" prefix. The Zugangsdatum date becomes char(8) and Bezeichnung
		// is capped at varchar(255).
		assertTrue(sql.contains("0:CREATE TABLE InventarStamm (InventarStamm.InventarNr varchar(20), InventarStamm.Bezeichnung varchar(255), "
			+ "InventarStamm.Zugangsdatum char(8), InventarStamm.AnschaffungsKosten decimal(12,2), BUSINESS KEY(???))"), sql.toString());
		// Mandantendaten is scripted even though it was not named on the command line. A Numeric
		// without accuracy becomes decimal(14,0).
		assertTrue(sql.contains("0:CREATE TABLE Mandantendaten (Mandantendaten.Bnr decimal(14,0), Mandantendaten.Mnr decimal(14,0), BUSINESS KEY(???))"));
		assertTrue(sql.stream().noneMatch(s -> s.contains("Kontenplan")), sql.toString());
		// The last line uses today's date in yyyyMMdd form, both as the prefix and as the version
		// value.
		String version = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals(version + ":SETVERSION=" + version, sql.get(sql.size() - 1));
	}

	@Test
	void factoryTakesTheTablesOfTheApplication(@TempDir Path dir) throws Exception {
		Path dav2 = export(dir.resolve("dav2"), MANDANT_DAV2, STAMM, KONTEN);
		TableDescriptorFactory tdf = new TableDescriptorFactory(dav2.toString(), "dav2");
		// Only the application's tables are listed; Kontenplan is dropped.
		assertEquals(Set.of("Mandantendaten.csv", "InventarStamm.csv"), Set.of(tdf.getTableUrlList()));
		// Mandanten- und Beraternummer stehen in jeder Tabelle zur Verfügung, sind aber keine Spalten
		TableDescriptor stamm = tdf.getTableDescriptor("InventarStamm.csv");
		// Mnr can be looked up as a data item but does not appear among the field names below.
		assertNotNull(stamm.getDataItem("Mnr"));
		assertEquals(List.of("InventarNr", "Bezeichnung", "Zugangsdatum", "AnschaffungsKosten"), stamm.getFieldNames());

		// navi needs no Mandantendaten table. The factory lists the NO_MANDANT_URL entry instead,
		// next to Anlage.csv.
		Path navi = export(dir.resolve("navi"), table("Anlage.csv", ",", col("VariablePrimaryKey", "AnlNr", ALPHA20)), KONTEN);
		tdf = new TableDescriptorFactory(navi.toString(), "navi");
		assertEquals(Set.of("NO_MANDANT_URL", "Anlage.csv"), Set.of(tdf.getTableUrlList()));
		// For navi, every table gets a data item whose field name is mandant.
		assertEquals("mandant", tdf.getTableDescriptor("Anlage.csv").getDataItem("mandant").getFieldName());

		// An unknown application name is rejected when the factory is constructed, with this
		// message.
		RuntimeException e = assertThrows(RuntimeException.class, () -> new TableDescriptorFactory(dav2.toString(), "huh"));
		assertEquals("GDPdU-Import nicht für huh verfügbar.", e.getMessage());
		Path ohneMandant = export(dir.resolve("ohne"), STAMM);
		// A dav2 export without Mandantendaten.csv fails in the constructor.
		e = assertThrows(RuntimeException.class, () -> new TableDescriptorFactory(ohneMandant.toString(), "dav2"));
		assertEquals("Mandantenstamm Mandantendaten.csv nicht gefunden.", e.getMessage());
	}

	@Test
	void columnsAndRecordsBecomeDataItems(@TempDir Path dir) throws Exception {
		TableDescriptorFactory tdf = new TableDescriptorFactory(export(dir, MANDANT_DAV2, STAMM, ENTWICKLUNG).toString(), "dav2");
		TableDescriptor stamm = tdf.getTableDescriptor("InventarStamm.csv");
		// A primary-key column becomes a key item, and a Date column becomes a date item.
		assertInstanceOf(B2DataElementKeyItem.class, stamm.getDataItem("InventarNr"));
		assertInstanceOf(B2DataElementDateItem.class, stamm.getDataItem("Zugangsdatum"));

		// Dezimalkomma mit Tausenderpunkten
		B3DataGroupItem grp = GDPdUHelper.createDataGroup(stamm, Map.of("InventarNr", "INV-001", "Bezeichnung", "Bürostuhl",
			"Zugangsdatum", "15.03.2021", "AnschaffungsKosten", "1.234,50"));
		// With a decimal comma the dots count as thousands separators, so "1.234,50" becomes
		// 1234.50.
		assertEquals(new BigDecimal("1234.50"), ((B2DataElementDecimalItem) grp.getItemByFieldName("AnschaffungsKosten")).getContent());
		assertEquals("INV-001", ((B2DataElementItem) grp.getItemByFieldName("InventarNr")).toExternalString().trim());
		assertEquals("15.03.2021", ((B2DataElementItem) grp.getItemByFieldName("Zugangsdatum")).toExternalString().trim());

		// Dezimalpunkt mit Apostroph als Tausendertrennung; Zahl ohne Genauigkeit ist ganzzahlig, leer ist 0
		TableDescriptor entw = tdf.getTableDescriptor("Inventarentwicklung.csv");
		// With a decimal point the apostrophe counts as a thousands separator. Jahr has no
		// accuracy, so it becomes an integer item.
		grp = GDPdUHelper.createDataGroup(entw, Map.of("InventarNr", "INV-001", "Jahr", "2021", "RestWert", "1'234.50"));
		assertEquals(new BigDecimal("1234.50"), ((B2DataElementDecimalItem) grp.getItemByFieldName("RestWert")).getContent());
		assertEquals(2021, ((B2DataElementIntegerItem) grp.getItemByFieldName("Jahr")).getContent());
		grp = GDPdUHelper.createDataGroup(entw, Map.of("InventarNr", "INV-002", "Jahr", "2022", "RestWert", ""));
		// compareTo is used because the empty field only has to equal zero in value, whatever its
		// scale.
		assertEquals(0, BigDecimal.ZERO.compareTo(((B2DataElementDecimalItem) grp.getItemByFieldName("RestWert")).getContent()));

		ImportException e = assertThrows(ImportException.class,
			() -> GDPdUHelper.createDataGroup(entw, Map.of("InventarNr", "INV-003", "Jahr", "2023", "RestWert", "viel")));
		assertEquals("RestWert", e.getKey());
		// eine ganze Zahl über dem int-Bereich wird abgewiesen, nicht verfälscht
		e = assertThrows(ImportException.class,
			() -> GDPdUHelper.createDataGroup(entw, Map.of("InventarNr", "INV-004", "Jahr", "3000000000", "RestWert", "1.00")));
		assertEquals("Jahr", e.getKey());

		Element datum = new Element("VariableColumn").addContent(new Element("Name").setText("Datum"))
			.addContent(new Element("Date").addContent(new Element("Format").setText("YYYY-MM-DD")));
		// createDataItem is called directly on a JDOM column element. A YYYY-MM-DD date format is
		// not accepted.
		assertThrows(RuntimeException.class, () -> GDPdUHelper.createDataItem(datum));
		Element binaer = new Element("VariableColumn").addContent(new Element("Name").setText("Bild")).addContent(new Element("Binary"));
		// A Binary column type is not accepted either.
		assertThrows(RuntimeException.class, () -> GDPdUHelper.createDataItem(binaer));
	}
}
