/*
 * Streams Java objects into an xlsx workbook as a Spring Batch item writer, one row per object and
 * one column per annotated field, and also records failed items. open registers the default sheet
 * and its columns, which creates the workbook on first use. write appends rows to the sheet named
 * by the error, or to the default sheet. close sizes the columns, writes the whole workbook to the
 * temp file and resets all state. Column lists are kept per sheet name in eavMap, and a sheet gets
 * data columns only when getOrAddSheet registered it with a non-empty list; a temp file that
 * already holds data is loaded and extended.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.exception.ExcelExportException;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Office.excel.ExcelAnnotationValue;
import de.ixnovo.Office.excel.ExcelUtils;
import de.ixnovo.spring.AnnotationHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jspecify.annotations.NonNull;
import org.springframework.batch.core.scope.context.StepContext;
import org.springframework.batch.core.scope.context.StepSynchronizationManager;
import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.support.AbstractItemStreamItemWriter;

/**
 * Writes POJO data to Excel sheets. Spring batch writer.
 *
 * @param <T>
 */
public class ExcelWriter<T> extends AbstractItemStreamItemWriter<T> implements ErrorWriter<T> {

    /**
     * MIME type of an xlsx workbook, put under "resulttype" into the job execution context when
     * the writer opens.
     */
    private static final String RESULTTYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private final Class<T> pojoClass;
    private final String tempFileName;
    /**
     * Column definitions per sheet name, each an insertion-ordered map from field name to
     * annotation value whose order is the column order. Filled only when getOrAddSheet creates a
     * sheet, and emptied in close.
     */
    private final Map<String, Map<String, ExcelAnnotationValue>> eavMap;
    private final String defaultSheetName;
    /**
     * Created lazily by getOrAddSheet and set back to null by close; excelUtils is bound to this
     * workbook and has the same life cycle.
     */
    private Workbook wb;
    private ExcelUtils excelUtils;

    public ExcelWriter(String name, Class<T> pojoClass, String tempFileName) {
        // A null pojoClass gives a null default sheet name and no columns, so open then creates
        // nothing unless updateColumnList adds columns.
        this(name, pojoClass == null ? null : AnnotationHelper.getExcelSheetName(pojoClass), pojoClass, tempFileName);
    }

    /**
     * Writes the default sheet under the given name instead of the one of the @Excel annotation.
     */
    public ExcelWriter(String name, String sheetName, Class<T> pojoClass, String tempFileName) {
        setName(name);
        this.pojoClass = pojoClass;
        this.tempFileName = tempFileName;
        this.eavMap = new TreeMap<>();
        this.defaultSheetName = sheetName;
    }

    /**
     * Must run before any write, since write only creates sheets whose columns are already
     * registered in eavMap.
     */
    @Override
    public void open(@NonNull ExecutionContext executionContext) throws ItemStreamException {
        // The result is an Excel workbook whatever result type the job was started with; the
        // cleanup step takes the one in the job execution context first.
        StepContext stepContext = StepSynchronizationManager.getContext();
        if (stepContext != null)
            stepContext.getStepExecution().getJobExecution().getExecutionContext().put("resulttype", RESULTTYPE);
        try {
            Collection<ExcelAnnotationValue> excelAnnotationValueList = new ArrayList<>();
            if (pojoClass != null)
                excelAnnotationValueList.addAll(ExcelAnnotationValue.createExcelAnnotationValues(pojoClass));
            // updateColumnList runs before the sheet is created, so the header and the column
            // order already include its additions and removals.
            getOrAddSheet(getDefaultSheetName(), updateColumnList(getDefaultSheetName(), excelAnnotationValueList));
        } catch (Exception e) {
            throw new ItemStreamException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Returns the named sheet, creating the workbook and then the sheet with its header row when
     * needed. A null or empty column list never creates anything: it only looks up an existing
     * sheet, and gives null when there is no workbook yet or no such sheet.
     */
    protected Sheet getOrAddSheet(
        String sheetName,
        Collection<ExcelAnnotationValue> excelAnnotationValueList
    ) throws IOException, InvalidFormatException {
        if (excelAnnotationValueList == null || excelAnnotationValueList.isEmpty()) {
            return wb == null ? null : wb.getSheet(sheetName);
        }
        if (wb == null) {
            Path tempFile = Paths.get(tempFileName);
            // The temp file may exist but be empty, so only a file with content is read, which
            // keeps rows written to the same file earlier. A new workbook uses the streaming
            // implementation, which holds only part of its rows in memory.
            if (Files.exists(tempFile) && Files.size(tempFile) > 0) {
                try (InputStream in = Files.newInputStream(tempFile)) {
                    wb = new XSSFWorkbook(in);
                }
            } else
                wb = new SXSSFWorkbook();
            excelUtils = new ExcelUtils(wb);
        }
        Sheet sheet = wb.getSheet(sheetName);
        if (sheet == null) {
            excelAnnotationValueList.forEach(eav -> {
                if (eav.getOutputFormatString() != null)
                    excelUtils.getStyle(eav.getOutputFormatString());
            });
            sheet = wb.createSheet(sheetName);
            // Streaming sheets can only auto-size columns that were tracked before their rows were
            // flushed, so tracking starts here for the autoSizeColumn calls in close.
            if (sheet instanceof SXSSFSheet)
                ((SXSSFSheet) sheet).trackAllColumnsForAutoSizing();
            sheet.createFreezePane(0, 1);
            // Duplicate field names keep their first entry, and LinkedHashMap keeps the list order
            // so the columns line up with the header.
            eavMap.put(sheetName, excelAnnotationValueList.stream()
                .collect(Collectors.toMap(
                    ExcelAnnotationValue::getFieldName,
                    v -> v,
                    (k1, k2) -> k1,
                    LinkedHashMap::new)));
            // The header goes into row 0, which is why data rows start at index 1 and the first
            // row is frozen.
            excelUtils.writeHeader(sheet, 0, excelAnnotationValueList);
        }
        return sheet;
    }

    /**
     * Every item of the chunk goes to the default sheet without an error, so a message cell
     * appears only when a cell value fails.
     */
    @Override
    public void write(Chunk<? extends T> chunk) throws Exception {
        // Bulk write
        for (T item : chunk.getItems()) {
            write(item, null);
        }
    }

    @Override
    public void write(T item, Throwable error) throws Exception {
        // An error that carries a sheet name sends the item to that sheet; any other error, or
        // none, uses the default sheet.
        if (error instanceof ExcelExportException) {
            write(((ExcelExportException)error).getSheetName(), item, error);
        } else if (error instanceof ExcelImportException) {
            write(((ExcelImportException)error).getSheetName(), item, error);
        } else {
            write(getDefaultSheetName(), item, error);
        }
    }

    /**
     * With an item, appends one data row built from the sheet's registered columns, plus a
     * trailing message cell if anything failed. Without an item, only an ExcelImportException
     * whose item is a spreadsheet Row is handled: that row is copied as it stands, with the error
     * message after it. Nothing is written when the sheet is not found.
     */
    protected void write(String sheetName, T item, Throwable error) throws Exception {
        if (error != null)
            B2Protocol.getInstance().printError(Level.INFO, error);
        if (item != null) {
            StringBuilder sb = new StringBuilder();
            if (error != null)
                sb.append(error.getMessage()).append("/");
            try {
                // A failure in the prepareRow hook is logged and the row is still written.
                prepareRow(item);
            } catch (Throwable t) {
                B2Protocol.getInstance().printError(Level.INFO, t);
            }
            // For a sheet with no registered columns this list is empty, so getOrAddSheet only
            // looks the sheet up and never creates a sheet or a workbook.
            Collection<ExcelAnnotationValue> excelAnnotationValueList = getEavMap(sheetName).values();
            Sheet sheet = getOrAddSheet(sheetName, excelAnnotationValueList);
            if (sheet ==null)
                return;
            // The new row becomes the last row, so the createCell calls below reach it through
            // getLastRowNum; with only the header present it gets index 1.
            sheet.createRow(sheet.getLastRowNum()+1);
            int column = 0;
            for (ExcelAnnotationValue eav : excelAnnotationValueList) {
                Object cellValue = null;
                try {
                    cellValue = createCellValue(item, eav);
                } catch (ExcelImportException e) {
                    if (e.getItem() != null)
                        cellValue = e.getItem().toString();
                    sb.append(e.getCause().getMessage()).append("/");
                } catch (Throwable t) {
                    Throwable cause = B2Protocol.getInstance().error(t);
                    sb.append(cause.getMessage()).append("/");
                }
                excelUtils.createCell(sheet, sheet.getLastRowNum(), column++, eav.getOutputFormatString(), cellValue);
            }
            // Messages are joined with "/" and the trailing slash is cut: an error "E" plus a
            // conversion failure "price: bad" gives "E/price: bad", placed in the first column
            // after the data columns.
            if (!sb.isEmpty())
                excelUtils.createCell(sheet, sheet.getLastRowNum(), column++, null, sb.substring(0, sb.length()-1));
        }
        else if (error instanceof ExcelImportException) {
            Object errorItem = ((ExcelImportException) error).getItem();
            if (errorItem instanceof Row) {
                Row row = (Row)errorItem;
                // Passing no column list means a raw row is copied only into a sheet that already
                // exists.
                Sheet sheet = getOrAddSheet(((ExcelImportException) error).getSheetName(), null);
                if (sheet ==null)
                    return;
                Row newRow = sheet.createRow(sheet.getLastRowNum() + 1);
                // getLastCellNum is one past the last cell index. A row with cells 0 to 4 copies
                // columns 0 to 4 and puts the message in column 5, and missing cells stay as gaps.
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    Cell cell = row.getCell(i);
                    if (cell != null) {
                        Cell newCell = newRow.createCell(i);
                        // Cell types not listed here, such as error cells, are created without a
                        // value but still get the copied style.
                        switch (cell.getCellType()) {
                            case STRING: newCell.setCellValue(cell.getStringCellValue()); break;
                            case NUMERIC: newCell.setCellValue(cell.getNumericCellValue()); break;
                            case BOOLEAN: newCell.setCellValue(cell.getBooleanCellValue()); break;
                            case FORMULA: newCell.setCellFormula(cell.getCellFormula()); break;
                            case BLANK: newCell.setBlank(); break;
                        }
                        // A new style is cloned from the source for each copied cell, since the
                        // source row may belong to another workbook whose styles cannot be set on
                        // this one directly.
                        CellStyle newCellStyle = newCell.getSheet().getWorkbook().createCellStyle();
                        newCellStyle.cloneStyleFrom(cell.getCellStyle());
                        newCell.setCellStyle(newCellStyle);
                    }
                }
                error = B2Protocol.getInstance().error(error);
                excelUtils.createCell(sheet, sheet.getLastRowNum(), row.getLastCellNum(), null, error.getMessage());
            }
        }
    }

    /**
     * Only sheets with at least one row after the header are finished: the header is frozen, and
     * as many columns are auto-sized as the sheet has registered columns, so sheets only taken
     * over from the file get no sizing.
     */
    @Override
    public void close() throws ItemStreamException {
        try {
            if (wb != null) {
                try {
                    Iterator<Sheet> it = wb.sheetIterator();
                    while (it.hasNext()) {
                        Sheet sheet = it.next();
                        if (sheet.getLastRowNum() > 0) {
                            sheet.createFreezePane(0, 1);
                            for (int column = 0; column < getEavMap(sheet.getSheetName()).size(); column++)
                                sheet.autoSizeColumn(column);
                        }
                    }
                    // The file is overwritten, so it holds only the complete workbook, including
                    // sheets taken over from an earlier temp file.
                    try (FileOutputStream out = new FileOutputStream(tempFileName, false)) {
                        wb.write(out);
                    }
                } finally {
                    // The workbook is closed even when writing it fails.
                    wb.close();
                }
            }
        } catch (Throwable t) {
            throw new ItemStreamException(B2Protocol.getInstance().error(t));
        } finally {
            // Workbook, utilities and column lists are reset whether or not writing succeeded, so
            // a later open starts again from the temp file.
            wb = null;
            excelUtils = null;
            eavMap.clear();
        }
    }

    /**
     * A null or unknown sheet name gives a new empty map that is not stored, so callers see no
     * columns and changes to it do not reach eavMap.
     */
    protected Map<String, ExcelAnnotationValue> getEavMap(String sheetName) {
        if (sheetName == null)
            return new LinkedHashMap<>();
        return eavMap.getOrDefault(sheetName, new LinkedHashMap<>());
    }

    /**
     * Hook for subclasses to change a sheet's columns before the sheet is created; the default
     * removes the fields named "mandant" and "buckr" from the given collection in place and
     * returns it.
     */
    protected Collection<ExcelAnnotationValue> updateColumnList(String sheetName, Collection<ExcelAnnotationValue> excelAnnotationValueList) throws Exception {
        // To be overwritten
        excelAnnotationValueList.removeIf(eav -> eav.getFieldName().equals("mandant") || eav.getFieldName().equals("buckr"));
        return excelAnnotationValueList;
    }

    /**
     * Hook called before each data row is built; the default does nothing, and write only logs
     * exceptions from it.
     */
    protected void prepareRow(T value) throws Exception {
        // To be overwritten
    }

    /**
     * Reads the field through its getter by reflection and applies the converter if there is one.
     * A converter failure is rethrown as an ExcelImportException carrying the unconverted value
     * and "field: message", which write turns into a text cell plus a message. Without a
     * converter, a Timestamp at epoch 0 becomes null and gives an empty cell.
     */
    protected Object createCellValue(T value, ExcelAnnotationValue eav) throws Exception {
        Object pojoCellValue = eav.getGetterMethod().invoke(value);
        if (eav.getConverter() != null) {
            try {
                pojoCellValue = eav.getConverter().convert2Excel(pojoCellValue);
            } catch (Throwable t) {
                Throwable cause = B2Utils.getCause(t);
                throw new ExcelImportException(getDefaultSheetName(), pojoCellValue, new Exception(eav.getFieldName() + ": " + cause.getMessage()));
            }
        } else if (pojoCellValue instanceof Timestamp) {
            if (((Timestamp)pojoCellValue).getTime() == 0L) {
                pojoCellValue = null;
            }
        }
        return pojoCellValue;
    }

    protected ExcelUtils getExcelUtils() {
        return excelUtils;
    }

    protected String getDefaultSheetName() {
        return defaultSheetName;
    }
}
