/*
 * Reads Muster rows for import by reusing InventarExcelReader and changing only the sheet name and
 * the column set. The column hook drops inventory-specific fields from the list before passing it
 * on, so the superclass sees only the remaining columns.
 */
package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.inventare.InventarExcelReader;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.util.Collection;

public class MusterExcelReader extends InventarExcelReader {
    public MusterExcelReader(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, String tempFileName) {
        super(name, serviceProvider, user, buckr, tempFileName);
    }

    @Override
    protected String getSheetName() {
        // Rows are taken from the sheet named Muster.
        return "Muster";
    }

    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(Collection<ExcelAnnotationValue> excelAnnotationValueList) throws Exception {
        // removeIf changes the passed collection in place and removes 21 field names; any other
        // field stays. MusterExcelWriter removes the same 21 names, so editing one list without
        // the other makes the reader and the writer work on different columns.
        excelAnnotationValueList.removeIf(
                eav -> eav.getFieldName().equals("fremdschluessel") ||
                        eav.getFieldName().equals("orgeinheit") ||
                        eav.getFieldName().equals("bereich") ||
                        eav.getFieldName().equals("invmuster") ||
                        eav.getFieldName().equals("standort1") ||
                        eav.getFieldName().equals("standort2") ||
                        eav.getFieldName().equals("standort3") ||
                        eav.getFieldName().equals("kzabgang") ||
                        eav.getFieldName().equals("datumzugang") ||
                        eav.getFieldName().equals("datumabgang") ||
                        eav.getFieldName().equals("menge") ||
                        eav.getFieldName().equals("noaanlbu") ||
                        eav.getFieldName().equals("aapplid") ||
                        eav.getFieldName().equals("anlkey") ||
                        eav.getFieldName().equals("batchnum") ||
                        eav.getFieldName().equals("iskoppelnummer") ||
                        eav.getFieldName().equals("grundabgang") ||
                        eav.getFieldName().equals("datumletzteinventur") ||
                        eav.getFieldName().equals("datumerfassung") ||
                        eav.getFieldName().equals("datumstatusaenderung") ||
                        eav.getFieldName().equals("useridstatusaenderung")
        );

        // The reduced list goes on to the superclass's updateColumnList overload that takes true
        // as an extra flag.
        return super.updateColumnList(excelAnnotationValueList, true);
    }
}
