/*
 * Spring Batch reader that turns the rows of one worksheet of an .xlsx file into pojos. open loads
 * the workbook and calls createIterator, which consumes the header row and maps each column index
 * to the annotation value whose caption matches. read then walks the remaining rows, skips empty
 * ones and builds one pojo per row through ExcelUtils. Subclasses can pick the sheet, filter the
 * candidate columns or build the pojo themselves; close releases the workbook and clears all
 * state.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Office.excel.ExcelAnnotationValue;
import de.ixnovo.Office.excel.ExcelUtils;
import de.ixnovo.spring.AnnotationHelper;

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
  /**
   * Column index to target field; only matched header columns appear, so other columns are never
   * read.
   */
  private Map<Integer, ExcelAnnotationValue> columnMap = new HashMap<>();
  /**
   * Shared by createIterator and read; after createIterator it already points past the header row.
   */
  private Iterator<Row> it;

  /**
   * Reads the sheet named by the @Excel annotation of the pojo class.
   */
  public ExcelReader(String name, Class<T> pojoClass, String tempFileName) {
    // A null pojo class gives a null sheet name, which createIterator treats as the first sheet.
    this(name, pojoClass == null ? null : AnnotationHelper.getExcelSheetName(pojoClass), pojoClass, tempFileName);
  }

  public ExcelReader(String name, String sheetName, Class<T> pojoClass, String tempFileName) {
    setName(name);
    this.sheetName = sheetName;
    this.pojoClass = pojoClass;
    this.tempFileName = tempFileName;
  }

  /**
   * Opens the sheet of getSheetName(); an empty name opens none (subclasses then call
   * createIterator themselves).
   */
  @Override
  public void open(ExecutionContext executionContext) throws ItemStreamException {
    try {
      wb = new XSSFWorkbook(tempFileName);
      excelUtils = new ExcelUtils(wb);
      // Null (first sheet) and non-empty names open a sheet now; only an empty string defers it.
      if (getSheetName() == null || !getSheetName().isEmpty())
        createIterator(getSheetName());
    } catch (Exception e) {
      throw new ItemStreamException(B2Protocol.getInstance().error(e));
    }
  }

  /**
   * Falls back to the first sheet when the name is null; a named sheet that is not there is an
   * error starting with "Arbeitsblatt". The first row is taken as headers and matched to
   * annotation captions case-insensitively; unmatched headers are ignored.
   */
  protected void createIterator(String sheetName) throws Exception {
      it = null;
      columnMap = new HashMap<>();
      sheet = sheetName != null ? wb.getSheet(sheetName) : wb.getSheetAt(0);
      if (sheet == null)
        throw new Exception("Arbeitsblatt " + sheetName + " nicht vorhanden.");
      it = sheet.rowIterator();
      // A sheet without any row yields no columns and no error, so read returns null at once.
      if (it.hasNext()) {
        Row row = it.next();
        Collection<ExcelAnnotationValue> excelColumnAnnotationValues = new ArrayList<>();
        if (pojoClass != null)
          excelColumnAnnotationValues.addAll(ExcelAnnotationValue.createExcelAnnotationValues(pojoClass));
        excelColumnAnnotationValues = updateColumnList(excelColumnAnnotationValues);
        // getLastCellNum is one past the last cell; missing cells come back null and are skipped.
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
        // A header with no known caption aborts the import rather than reading every row as empty.
        if(columnMap.size() == 0)
          throw new Exception("Keine Spalte für den Import gefunden.");
      }
  }

  @Override
  public T read() throws Exception {
    // Skips rows that are empty in the mapped columns; returning null signals end of input to
    // Spring Batch.
    // No sheet open yet: nothing to read.
    while (it != null && it.hasNext()) {
      Row row = it.next();
      // Emptiness is judged only on mapped columns, so text in unmapped columns does not make a
      // row count.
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
      // Cleared even when closing fails, so a later open starts from nothing.
      wb = null;
      sheet = null;
      it = null;
      excelUtils = null;
      columnMap = null;
    }
  }

  /**
   * Lets subclasses add, drop or alter candidate columns before header matching; the default
   * returns the list unchanged.
   */
  protected Collection<ExcelAnnotationValue> updateColumnList(Collection<ExcelAnnotationValue> excelAnnotationValueList) throws Exception {
    return excelAnnotationValueList;
  }

  protected String getSheetName() {
    return sheetName;
  }

  protected T setPojoValues(Row row, Map<Integer, ExcelAnnotationValue> columnMap) throws ExcelImportException {
    try {
      return excelUtils.createPojo(row, pojoClass, columnMap, null);
    } catch (Exception e) {
      // Wraps any failure with the sheet name and the offending row; ExcelWriter.write copies such
      // a row into its output when the exception's item is a Row.
      throw new ExcelImportException(getSheetName(), row, e);
    }
  }
}
