/*
 * Writes Muster records, held as Inventar objects, to Excel by reusing InventarExcelWriter with
 * its own default sheet name and a reduced column set. Both constructors pass their arguments
 * straight to the superclass, and the second one also takes a sheet name. The column hook strips
 * inventory-specific fields before the superclass finishes the list. The Muster export job uses
 * this class for its export file, and the Muster import job uses it for the error file of rejected
 * rows.
 */
package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.inventare.InventarExcelWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.util.Collection;
import java.util.List;

public class MusterExcelWriter extends InventarExcelWriter {
    public MusterExcelWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, List<Rubrik> rubrikList, boolean withGrund, String tempFileName) throws ServiceException {
        super(name, serviceProvider, user, buckr, rubrikList, withGrund, tempFileName);
    }

    /**
     * Takes a sheet name in addition to the first constructor's arguments and passes it to the
     * superclass unchanged.
     */
    public MusterExcelWriter(String name, String sheetName, ServiceProvider serviceProvider, User user, Buchungskreis buckr, List<Rubrik> rubrikList, boolean withGrund, String tempFileName) throws ServiceException {
        super(name, sheetName, serviceProvider, user, buckr, rubrikList, withGrund, tempFileName);
    }

    @Override
    protected String getDefaultSheetName() {
        return "Muster";
    }

    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(String sheetName, Collection<ExcelAnnotationValue> excelAnnotationValueList) throws Exception {
        // Removes the same 21 field names as MusterExcelReader, in place on the given collection,
        // for every sheetName alike, so written columns match the columns the import reader works
        // with.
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

        // sheetName is forwarded unchanged, with true as the superclass's extra flag.
        return super.updateColumnList(sheetName, excelAnnotationValueList, true);
    }
}
