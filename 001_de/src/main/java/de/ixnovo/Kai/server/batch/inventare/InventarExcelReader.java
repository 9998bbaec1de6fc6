/*
 * Reads inventory rows from an Excel sheet into Inventar objects and carries free-field columns
 * along with them. updateColumnList shapes the expected columns: it drops some base columns and
 * appends one column per free-field definition, captioned "#" plus the upper-cased name.
 * setPojoValues lets the base reader fill the annotated fields, then collects the row's "#"
 * columns into tagged text that is stored compressed on the item. open tolerates one kind of sheet
 * error.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelReader;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;
import de.ixnovo.Office.excel.ExcelUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.jspecify.annotations.NonNull;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;

public class InventarExcelReader extends ExcelReader<Inventar> {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;

    public InventarExcelReader(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, String tempFileName) {
        super(name, Inventar.class, tempFileName);
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
    }

    @Override
    public void open(@NonNull ExecutionContext executionContext) throws ItemStreamException {
        try {
            super.open(executionContext);
        } catch (Exception _ex) {
            // Every failure of the base open is logged, but only one whose message starts with
            // "Arbeitsblatt" is swallowed so that open returns normally; any other, including one
            // without a message, is rethrown.
            Throwable ex = B2Protocol.getInstance().error(_ex);
            if (ex.getMessage() == null || !ex.getMessage().startsWith("Arbeitsblatt"))
                throw new ItemStreamException(ex);
            // ignore this error
        }
    }

    @Override
    protected Inventar setPojoValues(Row row, Map<Integer, ExcelAnnotationValue> columnMap) throws ExcelImportException {
        Inventar value = super.setPojoValues(row, columnMap);
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= row.getLastCellNum(); i++) {
                ExcelAnnotationValue eav = columnMap.get(i);
                // Only "#" columns feed the free-field text; a missing cell adds no tag, while a
                // present cell with a null value adds an empty one.
                if (eav != null && eav.getCaption().startsWith("#")) {
                    Cell cell = row.getCell(i);
                    if (cell != null) {
                        Object cellValue = ExcelUtils.getCellValue(cell, eav);
                        // Dates use the column's pattern, and numbers use German symbols, so
                        // 1234.5 with the pattern #,##0.00 becomes 1.234,50.
                        if (cellValue instanceof Date) {
                            cellValue = new SimpleDateFormat(eav.getOutputFormatString()).format(cellValue);
                        } else if (cellValue instanceof BigDecimal) {
                            cellValue = new DecimalFormat(eav.getOutputFormatString(), DecimalFormatSymbols.getInstance(Locale.GERMANY)).format(cellValue);
                        }
                        // The tag is the caption without its "#", so caption #FARBE and value rot
                        // give <FARBE>rot</FARBE>.
                        sb.append("<")
                                .append(eav.getCaption().substring(1))
                                .append(">")
                                .append(cellValue == null ? "" : cellValue.toString())
                                .append("</")
                                .append(eav.getCaption().substring(1))
                                .append(">");
                    }
                }
            }
            // The item's free-items data is replaced even when the row had no "#" cell.
            value.setFreeitemsdata(Freifeld.compress(sb.toString()));
            return value;
        } catch (Exception _ex ) {
            // Any failure, such as an invalid output pattern, is reported with the sheet name and
            // the row.
            throw new ExcelImportException(getSheetName(), row, _ex);
        }
    }

    protected Collection<ExcelAnnotationValue> updateColumnList(Collection<ExcelAnnotationValue> excelAnnotationValueList, boolean onlyMusterFields) throws Exception {
        // mandant and withfoto are always removed; buckr is removed unless the Buchungskreis code
        // is "0000".
        excelAnnotationValueList.removeIf(eav -> eav.getFieldName().equals("mandant") || eav.getFieldName().equals("withfoto") ? true : !buckr.getBuckr().equals("0000") && eav.getFieldName().equals("buckr"));

        Map<String, ExcelAnnotationValue> eavMap = new TreeMap<>();
        serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true)
                .forEach(ffd -> {
                    // With onlyMusterFields set, only definitions flagged H or W (ignoring case)
                    // become columns; Zahlen maps to BigDecimal, Datum to Date, and anything else
                    // to String.
                    if (!onlyMusterFields || "H".equalsIgnoreCase(ffd.getMusterflag()) || "W".equalsIgnoreCase(ffd.getMusterflag())) {
                        ExcelAnnotationValue eav = eavMap.get(ffd.getName());
                        Class<?> type = ffd.getDatatyp().equals("Zahlen") ? BigDecimal.class : ffd.getDatatyp().equals("Datum") ? Date.class : String.class;
                        String outputFormat = Methods.freifeldDef2ColumnFormatString(ffd);
                        // eavMap starts empty, so a hit here means an earlier definition of the
                        // same name; if the type or trimmed format differs, the column drops to a
                        // String column without format, otherwise the first one stays.
                        if (eav == null)
                            eavMap.put(ffd.getName(), new ExcelAnnotationValue(type, ffd.getName(), "#" + ffd.getName().toUpperCase(), outputFormat, null));
                        else
                            // haben wir den Typ geändert?
                            if (!eav.getType().equals(type) ||
                                    !Optional.ofNullable(eav.getOutputFormatString()).orElse("").trim().equals(Optional.ofNullable(outputFormat).orElse("").trim()))
                                eavMap.put(ffd.getName(), new ExcelAnnotationValue(String.class, ffd.getName(), "#" + ffd.getName().toUpperCase(), null, null));
                    }
                });
        // Free-field columns follow the base columns, sorted by name.
        excelAnnotationValueList.addAll(eavMap.values());
        return excelAnnotationValueList;
    }

    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(Collection<ExcelAnnotationValue> excelAnnotationValueList) throws Exception {
        return updateColumnList(excelAnnotationValueList, false);
    }
}
