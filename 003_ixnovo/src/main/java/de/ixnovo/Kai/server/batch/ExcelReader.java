package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Office.excel.ExcelAnnotationValue;
import de.ixnovo.Office.excel.ExcelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.support.AbstractItemStreamItemReader;

public class ExcelReader<T> extends AbstractItemStreamItemReader<T> {

  private final String sheetName;
  private final Class<T> pojoClass;
  private final String tempFileName;

  private XSSFWorkbook wb;
  private XSSFSheet sheet;
  private ExcelUtils excelUtils;
  private Map<Integer, ExcelAnnotationValue> columnMap = new HashMap<>();
  private Iterator<Row> it;

  public ExcelReader(String name, String sheetName, Class<T> pojoClass, String tempFileName) {
    setName(name);
    this.sheetName = sheetName;
    this.pojoClass = pojoClass;
    this.tempFileName = tempFileName;
  }

  /**
   * Falls back to the first sheet when the name is null or not found. The first row is taken as
   * headers and matched to annotation captions case-insensitively; unmatched headers are ignored.
   */
  @Override
  public void open(ExecutionContext executionContext) throws ItemStreamException {
    try {
      wb = new XSSFWorkbook(tempFileName);
      excelUtils = new ExcelUtils(wb);
      sheet = sheetName != null ? wb.getSheet(sheetName) : null;
      if (sheet == null)
        sheet = wb.getSheetAt(0);
      it = sheet.rowIterator();
      if (it.hasNext()) {
        Row row = it.next();
        Collection<ExcelAnnotationValue> excelColumnAnnotationValues = new ArrayList<>(ExcelAnnotationValue.createExcelAnnotationValues(pojoClass));
        updateColumnList(excelColumnAnnotationValues);
        for (int i = 0; i <= row.getLastCellNum(); i++) {
          Cell cell = row.getCell(i);
          if (cell != null) {
            RichTextString caption = cell.getRichStringCellValue();
            if (caption != null && caption.length() > 0) {
              Optional<ExcelAnnotationValue> eav = excelColumnAnnotationValues.stream()
                      .filter(v -> v.getCaption().equalsIgnoreCase(caption.getString())).findFirst();
              if (eav.isPresent()) {
                columnMap.put(i, eav.get());
              }
            }
          }
        }
        // A header row with no recognised caption aborts the import; an empty sheet passes with no
        // columns.
        if(columnMap.size() == 0)
          throw new Exception("Keine Spalte für den Import gefunden.");
      }
    } catch (Exception e) {
      throw new ItemStreamException(B2Protocol.getInstance().error(e));
    }
  }

  @Override
  public T read() throws Exception {
    // Skips rows that are empty in the mapped columns; returning null signals end of input to
    // Spring Batch.
    while (it.hasNext()) {
      Row row = it.next();
      if (!excelUtils.isRowEmpty(row, columnMap)) {
        return setPojoValues(row, columnMap);
      }
    }
    return null;
  }

  @Override
  public void close() throws ItemStreamException {
    try {
      if(wb != null)
        wb.close();
    } catch (Throwable t) {
      throw new ItemStreamException(B2Protocol.getInstance().error(t));
    } finally {
      wb = null;
      sheet = null;
      excelUtils = null;
      columnMap = null;
    }
  }

  /**
   * Hook for subclasses to drop or adjust the expected columns before headers are matched.
   */
  protected void updateColumnList(Collection<ExcelAnnotationValue> excelAnnotationValueList) throws Exception {
  }

  /**
   * Wraps failures together with the row so an error writer can copy the raw row.
   */
  protected T setPojoValues(Row row, Map<Integer, ExcelAnnotationValue> columnMap) throws Exception {
    try {
      return excelUtils.createPojo(row, pojoClass, columnMap, null);
    } catch (Exception e) {
      throw new ExcelImportException(row, e);
    }
  }
}
