package de.ixnovo.Office.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Schreibt eine Liste von Pojos als Tabellenblatt in eine Arbeitsmappe: eine Spalte je
 * {@code @Excel}-Feld, erste Zeile Ueberschriften. Mit einem Eingabestrom wird das Blatt einer
 * vorhandenen Arbeitsmappe hinzugefuegt.
 */
public class ExcelPojoExport<T>
{
	private final InputStream is;
	private final OutputStream os;
	private final ExcelFormat format;
	private final List<String> suppressedColumns = new ArrayList<>();

	public ExcelPojoExport(OutputStream os, ExcelFormat format)
	{
		this(null, os, format);
	}

	/**
	 * @param is	vorhandene Arbeitsmappe, der das Blatt hinzugefuegt wird
	 */
	public ExcelPojoExport(InputStream is, OutputStream os, ExcelFormat format)
	{
		this.is = is;
		this.os = os;
		this.format = format;
	}

	/** Spalten (Ueberschriften), die nicht geschrieben werden */
	public void addSuppressedColumns(String[] captions)
	{
		suppressedColumns.addAll(Arrays.asList(captions));
	}

	/**
	 * Schreibt die Pojos als Blatt sheetName und die Arbeitsmappe in den Ausgabestrom.
	 */
	public void run(String sheetName, List<T> list) throws IOException, IllegalAccessException, InvocationTargetException
	{
		// With an input stream, the existing workbook keeps its own format and the format argument
		// is ignored.
		try (Workbook wb = is != null ? WorkbookFactory.create(is)
			: format == ExcelFormat.XLS ? new HSSFWorkbook() : new XSSFWorkbook())
		{
			ExcelUtils excelUtils = new ExcelUtils(wb);
			Sheet sheet = wb.createSheet(sheetName);

			Collection<ExcelAnnotationValue> columns = new ArrayList<>();
			// Columns come from the class of the first element only. An empty list yields a sheet
			// with an empty header row. Columns without a getter are skipped.
			if (!list.isEmpty())
				for (ExcelAnnotationValue eav : ExcelAnnotationValue.createExcelAnnotationValues(list.get(0).getClass()))
					if (!suppressedColumns.contains(eav.getCaption()) && eav.getGetterMethod() != null)
						columns.add(eav);
			excelUtils.writeHeader(sheet, 0, columns);
			// Keeps the header row visible while scrolling.
			sheet.createFreezePane(0, 1);

			int rowNum = 1;
			for (T pojo : list)
			{
				int column = 0;
				// Header and data iterate the same collection, so cell index column always matches
				// its caption.
				sheet.createRow(rowNum);
				for (ExcelAnnotationValue eav : columns)
				{
					Object value = eav.getGetterMethod().invoke(pojo);
					if (eav.getConverter() != null)
						value = eav.getConverter().convert2Excel(value);
					excelUtils.createCell(sheet, rowNum, column++, eav.getOutputFormatString(), value);
				}
				rowNum++;
			}
			// Runs after all rows are written, so the widths fit the data and not only the
			// captions.
			for (int i = 0; i < columns.size(); i++)
				sheet.autoSizeColumn(i);

			wb.write(os);
		}
	}
}
