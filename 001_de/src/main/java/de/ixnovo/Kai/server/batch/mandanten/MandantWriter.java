/*
 * Writes Mandant records into the Excel file named by tempFileName through the shared ExcelWriter,
 * keeping the annotation-derived columns unchanged.
 */
package de.ixnovo.Kai.server.batch.mandanten;

import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.util.Collection;

public class MandantWriter extends ExcelWriter<Mandant> {
    public MandantWriter(String name, String tempFileName) {
        super(name, Mandant.class, tempFileName);
    }

    /**
     * Returns the list it receives, so every sheet keeps exactly the columns derived from the
     * annotations.
     */
    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(String sheetName, Collection<ExcelAnnotationValue> excelAnnotationValueList) {
        return excelAnnotationValueList;
    }
}
