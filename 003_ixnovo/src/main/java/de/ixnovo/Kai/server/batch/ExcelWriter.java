/*
 * Spring Batch writer that adds a new sheet with a header row and one row per item to the .xlsx
 * file at tempFileName, starting a new workbook or extending the one already in that file. open
 * derives the columns from the pojo's annotations, writes and freezes the header; write fills
 * cells in column-list order, and its error variant also records failed items or raw rows of
 * import errors. close autosizes the columns and replaces the file with the streamed workbook.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Office.excel.ExcelAnnotationValue;
import de.ixnovo.Office.excel.ExcelUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.support.AbstractItemStreamItemWriter;

public class ExcelWriter<T> extends AbstractItemStreamItemWriter<T> implements ErrorWriter<T> {

  private final String sheetName;
  private final Class<T> pojoClass;
  private final String tempFileName;

  private SXSSFWorkbook wb;
  private SXSSFSheet sheet;
  private ExcelUtils excelUtils;
  private Collection<ExcelAnnotationValue> excelAnnotationValueList;
  /**
   * Next row index to write; 1 after open because row 0 holds the header.
   */
  private int rowCount;

  public ExcelWriter(String name, String sheetName, Class<T> pojoClass, String tempFileName) {
    setName(name);
    this.sheetName = sheetName;
    this.pojoClass = pojoClass;
    this.tempFileName = tempFileName;
  }

  @Override
  public void open(ExecutionContext executionContext) throws ItemStreamException {
    try {
      excelAnnotationValueList = new ArrayList<>(ExcelAnnotationValue.createExcelAnnotationValues(pojoClass));
      updateColumnList(excelAnnotationValueList);
      Path tempFile = Paths.get(tempFileName);
      // An empty file, such as a freshly created temp file, counts as no workbook; otherwise its
      // sheets are kept and the new sheet joins them.
      if (Files.exists(tempFile) && Files.size(tempFile) > 0) {
        try (InputStream in = Files.newInputStream(tempFile)) {
          wb = new SXSSFWorkbook(new XSSFWorkbook(in));
        }
      } else {
        wb = new SXSSFWorkbook();
      }
      excelUtils = new ExcelUtils(wb);
      excelAnnotationValueList.forEach(eav -> {
        if (eav.getOutputFormatString() != null)
          excelUtils.getStyle(eav.getOutputFormatString());
      });
      sheet = wb.createSheet(sheetName);
      // Streaming sheets flush rows out of memory, so autoSizeColumn in close only works with
      // tracking switched on here.
      sheet.trackAllColumnsForAutoSizing();
      sheet.createFreezePane(0, 1);
      excelUtils.writeHeader(sheet, 0, excelAnnotationValueList);
      rowCount = 1;
    } catch (Exception e) {
      throw new ItemStreamException(B2Protocol.getInstance().error(e));
    }
  }

  @Override
  public void write(Chunk<? extends T> chunk) throws Exception {
    for (T item : chunk.getItems()) {
      // Chunk items carry no error, so no error column is written for them.
      write(item, null);
    }
  }

  @Override
  public void write(T item, Throwable error) throws Exception {
    if (item != null) {
      prepareRow(item);
      int column = 0;
      for (ExcelAnnotationValue eav : excelAnnotationValueList) {
        excelUtils.createCell(sheet, rowCount, column++, eav.getOutputFormatString(), createCellValue(item, eav));
      }
      if (error != null) {
        // The message goes in the column after the last mapped one, e.g. index 3 with three
        // columns, and has no header.
        excelUtils.createCell(sheet, rowCount, column++, null, error.getMessage());
      }
      rowCount++;
    } else {
      // item == null, maybe an ExcelImportException
      if (error instanceof ExcelImportException) {
        Object errorItem = ((ExcelImportException) error).getItem();
        if (errorItem instanceof Row) {
          Row row = (Row) errorItem;
          Row newRow = sheet.createRow(rowCount);
          // Copies each value by cell type, keeping its column index and the source cell's style.
          row.forEach(cell -> {
            Cell newCell = newRow.createCell(cell.getColumnIndex());
            newCell.setCellStyle(cell.getCellStyle());
            if (cell.getCellType() == CellType.NUMERIC)
              newCell.setCellValue(cell.getNumericCellValue());
            else if (cell.getCellType() == CellType.STRING)
              newCell.setCellValue(cell.getStringCellValue());
            else if (cell.getCellType() == CellType.FORMULA)
              newCell.setCellFormula(cell.getCellFormula());
            else if (cell.getCellType() == CellType.BLANK)
              newCell.setBlank();
            else if (cell.getCellType() == CellType.BOOLEAN)
              newCell.setCellValue(cell.getBooleanCellValue());
            else if (cell.getCellType() == CellType.ERROR)
              newCell.setCellErrorValue(cell.getErrorCellValue());
          });
          rowCount++;
        }
      }
    }
  }

  @Override
  public void close() throws ItemStreamException {
    try {
      if (wb != null) {
        try {
          Path tempFile = Paths.get(tempFileName);
          // Writes only if the file already held a workbook or a data row was added; an empty
          // export leaves the file as it was.
          if ( (Files.exists(tempFile) && Files.size(tempFile) > 0)
          ||  rowCount > 1) {
            sheet.createFreezePane(0, 1);
            // Only mapped columns are autosized; an error column keeps its default width.
            for(int column = 0; column < excelAnnotationValueList.size(); column++) {
              sheet.autoSizeColumn(column);
            }
            // The workbook was read through a stream already closed, so the file can be deleted
            // and rewritten with the merged content.
            Files.delete(tempFile);
            try (FileOutputStream out = new FileOutputStream(tempFileName)) {
              wb.write(out);
            }
          }
        } finally {
          wb.close();
        }
      }
    } catch (Throwable t) {
      throw new ItemStreamException(B2Protocol.getInstance().error(t));
    } finally {
      wb = null;
      sheet = null;
      excelUtils = null;
      excelAnnotationValueList = null;
      rowCount = 0;
    }
  }

  protected void updateColumnList(Collection<ExcelAnnotationValue> excelAnnotationValueList) throws Exception {
    // Drops the mandant and buckr fields from every export; subclasses may filter differently.
    excelAnnotationValueList.removeIf(eav -> eav.getFieldName().equals("mandant") || eav.getFieldName().equals("buckr"));
  }

  protected void prepareRow(T value) throws Exception {
  }

  protected Object createCellValue(T value, ExcelAnnotationValue eav) throws Exception {
    // Reads the field through its getter by reflection; a column converter, if set, turns it into
    // the Excel value.
    Object pojoCellValue = eav.getGetterMethod().invoke(value);
    if (eav.getConverter() != null) {
      pojoCellValue = eav.getConverter().convert2Excel(pojoCellValue);
    }
    return pojoCellValue;
  }


}
