package de.ixnovo.Office.excel;

/**
 * Dateiformat einer Excel-Arbeitsmappe: XLS (Excel 97-2003) oder XLSX (Office Open XML).
 */
public enum ExcelFormat
{
	/**
	 * XLS selects HSSFWorkbook in ExcelPojoExport; XLSX selects XSSFWorkbook.
	 */
	XLS,
	XLSX
}
