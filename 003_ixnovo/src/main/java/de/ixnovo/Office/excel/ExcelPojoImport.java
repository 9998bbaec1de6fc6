/*
 * Reads one sheet of a workbook into new objects of a given class. Columns come from the class's
 * annotated fields via ExcelAnnotationValue; with a header row they are matched by caption,
 * otherwise by position in field order. Each non-empty row becomes one instance built with the
 * no-argument constructor. Its cells are converted by ExcelUtils.getCellValue and, if present, the
 * column's converter before each setter is invoked.
 */
package de.ixnovo.Office.excel;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Liest Pojos aus einem Tabellenblatt einer Arbeitsmappe (XLS oder XLSX); die Spalten werden ueber
 * ihre Ueberschrift (ohne Beachtung der Gross-/Kleinschreibung) den {@code @Excel}-Feldern
 * zugeordnet, unbekannte Spalten und leere Zeilen uebergangen.
 */
public class ExcelPojoImport
{
	/**
	 * Private constructor; the class is used only through its static method.
	 */
	private ExcelPojoImport()
	{
	}

	/**
	 * @param sheetName		Tabellenblatt; fehlt es, ist das Ergebnis leer
	 * @param withHeadline	erste Zeile enthaelt die Ueberschriften; sonst gelten die Spalten in
	 * 						der Reihenfolge der Felder
	 */
	public static <T> List<T> importStream(Class<T> clazz, InputStream is, String sheetName, boolean withHeadline)
		throws IOException, InvalidFormatException, NoSuchMethodException, IllegalAccessException,
		InvocationTargetException, InstantiationException, ParseException
	{
		List<T> result = new ArrayList<>();
		// try-with-resources closes the workbook on every exit, including the early returns.
		try (Workbook wb = WorkbookFactory.create(is))
		{
			Sheet sheet = wb.getSheet(sheetName);
			if (sheet == null)
				return result;
			ExcelUtils excelUtils = new ExcelUtils(wb);
			Collection<ExcelAnnotationValue> columns = ExcelAnnotationValue.createExcelAnnotationValues(clazz);

			Map<Integer, ExcelAnnotationValue> columnMap = new LinkedHashMap<>();
			Iterator<Row> it = sheet.rowIterator();
			if (withHeadline)
			{
				if (!it.hasNext())
					return result;
				Row header = it.next();
				// Header cells whose trimmed text matches no caption are left out of the map. If a
				// caption appears twice, both columns map to the same field, and the later
				// column's setter call wins because the map keeps column order.
				for (Cell cell : header)
				{
					String caption = cell.toString().trim();
					for (ExcelAnnotationValue eav : columns)
						if (eav.getCaption().equalsIgnoreCase(caption))
						{
							columnMap.put(cell.getColumnIndex(), eav);
							break;
						}
				}
			}
			else
			{
				// Without a header, the n-th field in sorted order reads column index n; e.g. the
				// third field reads column index 2.
				int i = 0;
				for (ExcelAnnotationValue eav : columns)
					columnMap.put(i++, eav);
			}

			// The iterator continues after the header row, so the header is never imported, and
			// rows absent from the sheet are never visited.
			while (it.hasNext())
			{
				Row row = it.next();
				// A row is skipped when every mapped cell is blank or holds whitespace text, even
				// if unmapped columns contain data.
				if (excelUtils.isRowEmpty(row, columnMap))
					continue;
				// Requires an accessible no-argument constructor; otherwise reflection throws and
				// the whole import stops.
				T pojo = clazz.getDeclaredConstructor().newInstance();
				for (Map.Entry<Integer, ExcelAnnotationValue> entry : columnMap.entrySet())
				{
					ExcelAnnotationValue eav = entry.getValue();
					if (eav.getSetterMethod() == null)
						continue;
					Object value;
					try
					{
						value = ExcelUtils.getCellValue(row.getCell(entry.getKey()), eav);
					}
					catch (Exception e)
					{
						// Any cell failure becomes a ParseException that names the sheet and the
						// one-based row, with the column index as error offset; e.g. row index 4
						// is reported as Zeile 5.
						throw new ParseException(sheetName + ", Zeile " + (row.getRowNum() + 1) + ": "
							+ e.getCause().getMessage(), entry.getKey());
					}
					if (eav.getConverter() != null)
						value = eav.getConverter().convert2Java(value);
					// For primitive fields getCellValue yields the zero value rather than null
					// when the cell is empty.
					eav.getSetterMethod().invoke(pojo, value);
				}
				result.add(pojo);
			}
		}
		return result;
	}
}
