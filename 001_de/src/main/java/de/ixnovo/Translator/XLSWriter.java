/*
 * Builds an XSSF workbook in memory across open, write and close, and writes it to the file only
 * in close. open picks the file, creates the workbook and a bold header style, and creates every
 * sheet that has a column description. write finds or creates the sheet through getSheet, grows
 * the header from the record's keys when the sheet has no description, and appends one row.
 * setCell turns data items into numbers, dates, booleans or text, and getStyle shares one cell
 * style per format pattern. columns holds each sheet's header order, which is also the cell order
 * of every data row.
 */
package de.ixnovo.Translator;

import de.ixnovo.Basics.FileDialog;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Schreibt Saetze (Map Feldname -&gt; Wert) in eine Excel-Arbeitsmappe (.xlsx). Je Tabellenblatt
 * steht in der ersten Zeile der Spaltenkopf: aus der beim Oeffnen angegebenen Spaltenbeschreibung
 * (dann werden nur diese Felder geschrieben) oder in der Reihenfolge, in der die Felder zuerst
 * auftreten. Spaltenformate (DecimalFormat, SimpleDateFormat) werden als Excel-Zahlenformate
 * uebernommen.
 */
public class XLSWriter extends WriterAdapter
{
	/**
	 * Sheet used when write gets no sheet name and no column description was given.
	 */
	private static final String DEFAULT_SHEET = "Tabelle1";

	private Workbook workbook;
	private File file;
	private String defaultFileName = "";
	private Map<String, Map<Integer, String>> recordDescriptorList;
	private Map<String, Format> columnFormate = new HashMap<>();

	/**
	 * Header names per sheet. A name's list index equals its cell index in row 0, because
	 * addColumn adds both at once.
	 */
	private final Map<String, List<String>> columns = new HashMap<>();
	/**
	 * Caches styles by format pattern, so every cell with the same pattern shares one style
	 * instead of getting a new one per cell.
	 */
	private final Map<String, CellStyle> styles = new HashMap<>();
	private CellStyle headerStyle;

	/** Vorgabe-Dateiname fuer den Dateidialog */
	public void setDefaultFileName(String defaultFileName)
	{
		this.defaultFileName = defaultFileName;
	}

	/** Formate je Spalte (Feldname) */
	public void setColumnFormate(Map<String, Format> columnFormate)
	{
		// A null map becomes an empty map, so getStyle can look up any column without a null
		// check.
		this.columnFormate = columnFormate == null ? new HashMap<>() : columnFormate;
	}

	@Override
	public boolean open(Component parent, Object destination, Map<String, Map<Integer, String>> recordDescriptorList,
		boolean overwrite) throws Exception
	{
		String fileName;
		if (destination instanceof File)
			fileName = ((File) destination).getPath();
		else if (destination != null)
			fileName = destination.toString();
		else
			fileName = FileDialog.execute(parent, getName(), "Export", defaultFileName, "xlsx",
				JFileChooser.FILES_ONLY, JFileChooser.SAVE_DIALOG, null);
		if (fileName == null)
			return false;

		// The file is only remembered here; it is created or replaced when close writes the
		// workbook.
		file = new File(fileName);
		this.recordDescriptorList = recordDescriptorList;
		workbook = new XSSFWorkbook();
		// Both maps are cleared because cell styles belong to the workbook that created them, and
		// a reopened writer starts a new workbook.
		columns.clear();
		styles.clear();
		headerStyle = workbook.createCellStyle();
		Font bold = workbook.createFont();
		bold.setBold(true);
		headerStyle.setFont(bold);

		// Blaetter mit fester Spaltenbeschreibung gleich anlegen
		if (recordDescriptorList != null)
			for (String sheetName : recordDescriptorList.keySet())
				getSheet(sheetName);
		return true;
	}

	private Sheet getSheet(String sheetName)
	{
		Sheet sheet = workbook.getSheet(sheetName);
		if (sheet == null)
		{
			sheet = workbook.createSheet(sheetName);
			List<String> cols = new ArrayList<>();
			// Descriptor keys only fix the order, since the TreeMap sorts them ascending. Example:
			// {5:"Name", 1:"Nr"} gives header Nr in column 0 and Name in column 1, with no gap for
			// the missing numbers.
			Map<Integer, String> descriptor = recordDescriptorList == null ? null : recordDescriptorList.get(sheetName);
			Row header = sheet.createRow(0);
			if (descriptor != null)
				for (String name : new java.util.TreeMap<>(descriptor).values())
					addColumn(sheet, header, cols, name);
			columns.put(sheetName, cols);
		}
		return sheet;
	}

	private void addColumn(Sheet sheet, Row header, List<String> cols, String name)
	{
		// The new cell goes at index cols.size(), right after the last header cell. The name is
		// then appended so that list and row stay aligned.
		Cell cell = header.createCell(cols.size());
		cell.setCellValue(name);
		cell.setCellStyle(headerStyle);
		cols.add(name);
	}

	@Override
	public void write(String sheetName, Object record, String... additionalColumns) throws Exception
	{
		// Without a sheet name, the first key of the descriptor map (in that map's iteration
		// order) is used, or DEFAULT_SHEET if there is no descriptor.
		String name = sheetName;
		if (name == null)
			name = recordDescriptorList != null && !recordDescriptorList.isEmpty()
				? recordDescriptorList.keySet().iterator().next() : DEFAULT_SHEET;
		Sheet sheet = getSheet(name);
		List<String> cols = columns.get(name);
		// A sheet with a description keeps its header, and record keys not named in it are not
		// written.
		boolean fixed = recordDescriptorList != null && recordDescriptorList.containsKey(name);

		// The record must be a Map keyed by field name; any other type fails here with a
		// ClassCastException.
		@SuppressWarnings("unchecked")
		Map<String, Object> values = (Map<String, Object>) record;
		// New keys are appended in the record's order. Example: first record {a,b}, second {a,c}
		// gives header a,b,c. The first row has no cell for c, and the second row's b cell stays
		// blank.
		if (!fixed)
			for (String key : values.keySet())
				if (!cols.contains(key))
					addColumn(sheet, sheet.getRow(0), cols, key);

		// The header is row 0, so the first record lands in row 1.
		Row row = sheet.createRow(sheet.getLastRowNum() + 1);
		for (int i = 0; i < cols.size(); i++)
			setCell(row.createCell(i), cols.get(i), values.get(cols.get(i)));
		// Extra values follow the described columns directly and get no header cell.
		if (additionalColumns != null)
			for (int i = 0; i < additionalColumns.length; i++)
				row.createCell(cols.size() + i).setCellValue(additionalColumns[i]);
	}

	private void setCell(Cell cell, String column, Object value)
	{
		Object v = value;
		// The general B2DataElementItem branch is tested last, so it only handles items that none
		// of the typed branches matched.
		if (v instanceof B2DataElementDecimalItem)
			v = ((B2DataElementDecimalItem) v).getContent();
		else if (v instanceof B2DataElementIntegerItem)
			v = ((B2DataElementIntegerItem) v).getContent();
		else if (v instanceof B2DataElementBooleanItem)
			v = ((B2DataElementBooleanItem) v).isTrue();
		else if (v instanceof B2DataElementDateItem)
		{
			String s = ((B2DataElementDateItem) v).getContent();
			try
			{
				// Date items hold yyyyMMdd text. Empty content becomes null and leaves the cell
				// blank; text that does not parse is written as text.
				v = s.isEmpty() ? null : new SimpleDateFormat("yyyyMMdd").parse(s);
			}
			catch (java.text.ParseException e)
			{
				v = s;
			}
		}
		else if (v instanceof B2DataElementItem)
			v = ((B2DataElementItem) v).toExternalString().trim();

		// A null value leaves the cell empty and without a style.
		if (v == null)
			return;
		// Every Number is stored as a double, the only numeric cell type.
		if (v instanceof Number)
			cell.setCellValue(((Number) v).doubleValue());
		else if (v instanceof Date)
			cell.setCellValue((Date) v);
		else if (v instanceof Boolean)
			cell.setCellValue((Boolean) v);
		else
			cell.setCellValue(v.toString());

		// The style depends only on the column's format, so a text value in a formatted column
		// gets the format too.
		CellStyle style = getStyle(column, v instanceof Date);
		if (style != null)
			cell.setCellStyle(style);
	}

	/** Zellformat zur Spalte aus ihrem Format; Datumswerte ohne Format als "dd.mm.yyyy" */
	private CellStyle getStyle(String column, boolean isDate)
	{
		// Only DecimalFormat and SimpleDateFormat yield a pattern. Other formats, or none, give a
		// date pattern for dates and no style for everything else.
		Format format = columnFormate.get(column);
		String pattern = null;
		if (format instanceof DecimalFormat)
			pattern = ((DecimalFormat) format).toPattern();
		else if (format instanceof SimpleDateFormat)
			pattern = ((SimpleDateFormat) format).toPattern();
		else if (isDate)
			pattern = "dd.MM.yyyy";
		if (pattern == null)
			return null;
		return styles.computeIfAbsent(pattern, p -> {
			CellStyle style = workbook.createCellStyle();
			// getFormat registers the pattern in the workbook if it is not already there.
			style.setDataFormat(workbook.createDataFormat().getFormat(p));
			return style;
		});
	}

	@Override
	public void close() throws Exception
	{
		if (workbook == null)
			return;
		try
		{
			for (int i = 0; i < workbook.getNumberOfSheets(); i++)
			{
				Sheet sheet = workbook.getSheetAt(i);
				if (sheet.getRow(0) != null)
					for (int c = 0; c < sheet.getRow(0).getLastCellNum(); c++)
						sheet.autoSizeColumn(c);
			}
			// Writes the whole workbook at once, creating or replacing the file.
			try (OutputStream out = new FileOutputStream(file))
			{
				workbook.write(out);
			}
		}
		finally
		{
			// Runs even when writing fails. Setting workbook to null makes a second close return
			// at once.
			workbook.close();
			workbook = null;
		}
	}

	@Override
	public String getName()
	{
		return "Excel-Export";
	}
}
