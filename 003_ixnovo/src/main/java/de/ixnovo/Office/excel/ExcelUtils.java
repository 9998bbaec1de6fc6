/*
 * Cell helper for import and export, bound to one workbook. On export it writes a bold header row
 * and typed cells, caching one cell style per format pattern so that many cells share few styles.
 * On import it tests rows for emptiness and converts a cell into the Java type a column asks for,
 * either directly or through the column's converter. createPojo performs the same row-to-object
 * loop as the import, but without its error wrapping.
 */
package de.ixnovo.Office.excel;

import de.ixnovo.Kai.exception.ExcelImportException;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Zellzugriffe fuer Excel-Import und -Export nach {@link ExcelAnnotationValue}: Kopfzeile,
 * formatierte Zellen, Zellwerte im Typ der Spalte und Pojos aus Zeilen.
 */
public class ExcelUtils
{
	private static final String DEFAULT_DATE_FORMAT = "dd.MM.yyyy";

	private final Workbook wb;
	/**
	 * Keyed by format pattern and valid only for the workbook given to the constructor, because
	 * cell styles belong to one workbook.
	 */
	private final Map<String, CellStyle> styles = new HashMap<>();
	/**
	 * Created by the first writeHeader call and reused by later ones.
	 */
	private CellStyle headerStyle;

	public ExcelUtils(Workbook wb)
	{
		this.wb = wb;
	}

	/**
	 * Zellformat zum Muster (DecimalFormat-/SimpleDateFormat-Muster, als Excel-Zahlenformat).
	 */
	public CellStyle getStyle(String format)
	{
		// getFormat registers a new pattern with the workbook and returns its index; asking for
		// "#,##0.00" twice yields the same cached style.
		return styles.computeIfAbsent(format, f -> {
			CellStyle style = wb.createCellStyle();
			style.setDataFormat(wb.createDataFormat().getFormat(f));
			return style;
		});
	}

	/**
	 * Schreibt die Ueberschriften der Spalten (fett) in die Zeile rowIdx.
	 */
	public void writeHeader(Sheet sheet, int rowIdx, Collection<ExcelAnnotationValue> excelAnnotationValues)
	{
		if (headerStyle == null)
		{
			headerStyle = wb.createCellStyle();
			Font bold = wb.createFont();
			bold.setBold(true);
			headerStyle.setFont(bold);
		}
		// An existing row is reused, and its cells in columns 0 to n-1 are replaced by the
		// captions.
		Row row = sheet.getRow(rowIdx);
		if (row == null)
			row = sheet.createRow(rowIdx);
		int column = 0;
		for (ExcelAnnotationValue eav : excelAnnotationValues)
		{
			Cell cell = row.createCell(column++);
			cell.setCellValue(eav.getCaption());
			cell.setCellStyle(headerStyle);
		}
	}

	/**
	 * Setzt den Wert in die Zelle (Zeile rowNum, Spalte column), mit dem Format, wenn angegeben.
	 * Datumswerte ohne Format erscheinen als "dd.MM.yyyy"; null laesst die Zelle leer.
	 */
	public Cell createCell(Sheet sheet, int rowNum, int column, String format, Object value)
	{
		Row row = sheet.getRow(rowNum);
		if (row == null)
			row = sheet.createRow(rowNum);
		Cell cell = row.createCell(column);
		if (value == null)
			return cell;

		// Every Number is written through doubleValue(), since Excel cells hold numbers as double;
		// e.g. BigDecimal 12.50 is stored as 12.5 and displayed according to the format.
		if (value instanceof Number)
			cell.setCellValue(((Number) value).doubleValue());
		else if (value instanceof Date)
			cell.setCellValue((Date) value);
		else if (value instanceof Boolean)
			cell.setCellValue((Boolean) value);
		else if (value instanceof Enum)
			cell.setCellValue(((Enum<?>) value).name());
		else
			cell.setCellValue(value.toString());

		// An explicit format wins. A Date without one gets dd.MM.yyyy, because a date cell without
		// a date style shows only Excel's serial number.
		if (format != null && !format.isEmpty())
			cell.setCellStyle(getStyle(format));
		else if (value instanceof Date)
			cell.setCellStyle(getStyle(DEFAULT_DATE_FORMAT));
		return cell;
	}

	/**
	 * true, wenn alle Zellen der Spalten leer sind.
	 */
	public boolean isRowEmpty(Row row, Map<Integer, ExcelAnnotationValue> columnMap)
	{
		if (row == null)
			return true;
		// Only mapped columns are examined, and a missing cell counts as empty.
		for (Integer i : columnMap.keySet())
		{
			Cell cell = row.getCell(i);
			if (cell == null)
				continue;
			// For formulas the cached result type decides, so a formula that evaluated to blank or
			// whitespace text counts as empty.
			CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
			if (type == CellType.BLANK)
				continue;
			if (type == CellType.STRING && cell.getStringCellValue().trim().isEmpty())
				continue;
			return false;
		}
		return true;
	}

	/**
	 * Erzeugt ein Pojo aus der Zeile (oder fuellt das angegebene): jeder Spalte mit Setter wird der
	 * Zellwert (ueber den Konverter) zugewiesen.
	 */
	public <T> T createPojo(Row row, Class<T> pojoClass, Map<Integer, ExcelAnnotationValue> columnMap, T pojo)
		throws Exception
	{
		// Passing an existing pojo fills it in place. Cell errors propagate as
		// ExcelImportException without the row-number wrapping that the import adds.
		T result = pojo != null ? pojo : pojoClass.getDeclaredConstructor().newInstance();
		for (Map.Entry<Integer, ExcelAnnotationValue> entry : columnMap.entrySet())
		{
			ExcelAnnotationValue eav = entry.getValue();
			if (eav.getSetterMethod() == null)
				continue;
			Object value = getCellValue(row.getCell(entry.getKey()), eav);
			if (eav.getConverter() != null)
				value = eav.getConverter().convert2Java(value);
			eav.getSetterMethod().invoke(result, value);
		}
		return result;
	}

	/**
	 * Wert der Zelle im Typ der Spalte (beim Konverter: in dessen Excel-Typ). Zahlen kommen als
	 * BigDecimal oder im ganzzahligen Typ der Spalte, Datumswerte als Date/Timestamp, Texte mit
	 * Grossschreibung bzw. null fuer leer, wie die Spalte es verlangt.
	 * @throws ExcelImportException wenn der Wert nicht in den Typ passt
	 */
	public static Object getCellValue(Cell cell, ExcelAnnotationValue eav) throws ExcelImportException
	{
		// With a converter, the cell is read in the converter's Excel-side type, and convert2Java
		// later turns it into the field type.
		Class<?> type = eav.getConverter() != null ? eav.getConverter().getExcelClass() : eav.getType();
		try
		{
			return convert(cell, eav, type);
		}
		catch (Exception e)
		{
			// For a null cell, sheet and row are passed as null; the message is prefixed with the
			// caption, e.g. "Menge: ..." for a column captioned Menge.
			throw new ExcelImportException(cell == null ? null : cell.getSheet().getSheetName(),
				cell == null ? null : cell.getRow(),
				new Exception(eav.getCaption() + ": " + e.getMessage(), e));
		}
	}

	private static Object convert(Cell cell, ExcelAnnotationValue eav, Class<?> type) throws ParseException
	{
		// A missing cell is treated as blank, and formulas are read by their cached result without
		// re-evaluation.
		CellType cellType = cell == null ? CellType.BLANK
			: cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		// The input pattern takes precedence; otherwise the output pattern serves for parsing too.
		String format = eav.getInputFormatString() != null ? eav.getInputFormatString() : eav.getOutputFormatString();

		// String, Object and a null type all receive the cell as text.
		if (type == null || type == String.class || type == Object.class)
		{
			String s;
			switch (cellType)
			{
				case BLANK:
					s = "";
					break;
				case NUMERIC:
					if (DateUtil.isCellDateFormatted(cell))
						s = new SimpleDateFormat(format != null ? format : DEFAULT_DATE_FORMAT).format(cell.getDateCellValue());
					else
					{
						// stripTrailingZeros turns 1200.0 into 1.2E+3 with scale -2, which
						// setScale(0) brings back to 1200, and turns 12.50 into 12.5; integral
						// numeric cells therefore read as "1200", not "1200.0".
						BigDecimal bd = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
						s = bd.scale() < 0 ? bd.setScale(0).toPlainString() : bd.toPlainString();
					}
					break;
				case BOOLEAN:
					s = Boolean.toString(cell.getBooleanCellValue());
					break;
				// STRING and the remaining cell types go through getStringCellValue; for an ERROR
				// cell it throws, and getCellValue reports that as an import error.
				default:
					s = cell.getStringCellValue();
			}
			if (eav.isUpperCase())
				s = s.toUpperCase(Locale.GERMAN);
			// The check runs on untrimmed text, so a cell holding only spaces stays a string of
			// spaces.
			if (s.isEmpty() && eav.isNullIfEmpty())
				return null;
			return s;
		}

		// Blank or whitespace-only text gives null for object types and the primitive's zero value
		// for primitives, read from a fresh one-element array: 0 for int, false for boolean, 0.0
		// for double.
		if (cellType == CellType.BLANK || (cellType == CellType.STRING && cell.getStringCellValue().trim().isEmpty()))
			return type.isPrimitive() ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) : null;

		if (Number.class.isAssignableFrom(type) || (type.isPrimitive() && type != boolean.class))
		{
			BigDecimal bd;
			if (cellType == CellType.NUMERIC)
				bd = BigDecimal.valueOf(cell.getNumericCellValue());
			else
			{
				String s = cell.getStringCellValue().trim();
				if (format != null)
					bd = new BigDecimal(new DecimalFormat(format).parse(s).toString());
				else
					bd = new BigDecimal(s.indexOf(',') >= 0 ? s.replace(".", "").replace(',', '.') : s);
			}
			// The exact conversions throw ArithmeticException for fractions or out-of-range
			// values, e.g. 2.5 or 3000000000 into int; getCellValue reports this as an import
			// error.
			if (type == Integer.class || type == int.class)
				return bd.intValueExact();
			if (type == Long.class || type == long.class)
				return bd.longValueExact();
			if (type == Short.class || type == short.class)
				return bd.shortValueExact();
			if (type == Double.class || type == double.class)
				return bd.doubleValue();
			if (type == Float.class || type == float.class)
				return bd.floatValue();
			return bd;
		}

		if (Date.class.isAssignableFrom(type))
		{
			Date date;
			// Numeric cells are read as Excel date serials whatever their display format; text is
			// parsed with the pattern, day.month.year by default.
			if (cellType == CellType.NUMERIC)
				date = cell.getDateCellValue();
			else
				date = new SimpleDateFormat(format != null ? format : DEFAULT_DATE_FORMAT).parse(cell.getStringCellValue().trim());
			// Subtypes are rebuilt from the milliseconds, so the setter receives exactly the SQL
			// type it declares.
			if (type == Timestamp.class)
				return new Timestamp(date.getTime());
			if (type == java.sql.Date.class)
				return new java.sql.Date(date.getTime());
			return date;
		}

		if (type == Boolean.class || type == boolean.class)
		{
			if (cellType == CellType.BOOLEAN)
				return cell.getBooleanCellValue();
			if (cellType == CellType.NUMERIC)
				return cell.getNumericCellValue() != 0;
			// Text is true only for the listed spellings after trimming and upper-casing, e.g.
			// "ja" or "x"; anything else gives false rather than an error.
			String s = cell.getStringCellValue().trim().toUpperCase(Locale.GERMAN);
			return s.equals("TRUE") || s.equals("WAHR") || s.equals("JA") || s.equals("J") || s.equals("X") || s.equals("1");
		}

		if (type.isEnum())
		{
			// Enum names match case-insensitively, e.g. "public" finds PUBLIC; non-text cells are
			// compared by their toString form.
			String s = cellType == CellType.STRING ? cell.getStringCellValue().trim() : cell.toString();
			for (Object constant : type.getEnumConstants())
				if (((Enum<?>) constant).name().equalsIgnoreCase(s))
					return constant;
			throw new IllegalArgumentException("\"" + s + "\" ist kein gültiger Wert.");
		}

		// Any other field type, e.g. a List, fails here, and getCellValue reports the failure for
		// the column.
		throw new IllegalArgumentException("Typ " + type.getSimpleName() + " wird nicht unterstützt.");
	}
}
