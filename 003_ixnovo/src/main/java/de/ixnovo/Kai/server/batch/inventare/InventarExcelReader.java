/*
 * Reads Inventar rows from an Excel file and adds support for free-field columns. The base
 * ExcelReader maps the ordinary columns. updateColumnList appends one "#"-captioned column per
 * free-field definition of the Buchungskreis. setPojoValues then collects the cells of those
 * columns into a sequence of tag-wrapped values, compresses it with Freifeld.compress and stores
 * it as freeitemsdata.
 */
package de.ixnovo.Kai.server.batch.inventare;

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
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class InventarExcelReader extends ExcelReader<Inventar> {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;

    public InventarExcelReader(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, String tempFileName) {
        super(name, null, Inventar.class, tempFileName);
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
    }

    @Override
    protected Inventar setPojoValues(Row row, Map<Integer, ExcelAnnotationValue> columnMap) throws Exception {
        // The base class fills the ordinary properties first. Only "#" columns are handled in the
        // loop below.
        Inventar value = super.setPojoValues(row, columnMap);
        try {
            StringBuilder sb = new StringBuilder();
            // In POI, getLastCellNum is one past the last cell index, so the final iteration finds
            // no cell and the null check skips it. For a row without cells it is -1 and the loop
            // does not run.
            for (int i = 0; i <= row.getLastCellNum(); i++) {
                ExcelAnnotationValue eav = columnMap.get(i);
                // Only "#" captions mark free-field columns, which are the ones added by
                // updateColumnList.
                if (eav != null && eav.getCaption().startsWith("#")) {
                    Cell cell = row.getCell(i);
                    if (cell != null) {
                        Object cellValue = ExcelUtils.getCellValue(cell, eav);

                        // Dates and numbers are turned back into text using the column's own
                        // output format string, so the stored value is always a string.
                        if (cellValue instanceof Date)
                            cellValue = new SimpleDateFormat(eav.getOutputFormatString()).format(cellValue);
                        else if (cellValue instanceof BigDecimal)
                            cellValue = new DecimalFormat(eav.getOutputFormatString()).format(cellValue);

                        // For example, caption "#FARBE" with value "rot" appends
                        // "<FARBE>rot</FARBE>", and a null value appends "<FARBE></FARBE>". An
                        // absent cell appends nothing.
                        sb.append("<").append(eav.getCaption().substring(1)).append(">").append(cellValue == null ? "" : cellValue.toString()).append("</").append(eav.getCaption().substring(1)).append(">");
                    }
                }
            }
            // freeitemsdata is overwritten even when no free-field cell was present, in which case
            // an empty string is compressed.
            value.setFreeitemsdata(Freifeld.compress(sb.toString()));
            return value;
        } catch (Exception e) {
            // Any failure is wrapped together with the row, so the import error identifies the
            // offending row.
            throw new ExcelImportException(row, e);
        }
    }

    @Override
    protected void updateColumnList(Collection<ExcelAnnotationValue> excelAnnotationValueList) throws Exception {
        // Datatyp "Zahlen" maps to BigDecimal, "Datum" to Date, and anything else to String. The
        // field name stays as it is, while the caption is "#" followed by the upper-cased name.
        serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true).forEach(ffd -> {
            excelAnnotationValueList.add(new ExcelAnnotationValue(
                    ffd.getDatatyp().equals("Zahlen") ? BigDecimal.class : ffd.getDatatyp().equals("Datum") ? Date.class : String.class,
                    ffd.getName(),"#"+ffd.getName().toUpperCase(),
                    de.ixnovo.Kai.Methods.freifeldDef2ColumnFormatString(ffd),
                    null
            ));
        });
    }
}
