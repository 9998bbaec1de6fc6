/*
 * Writes Buchungskreis records into the Excel file named by tempFileName through the shared
 * ExcelWriter, keeping the annotation-derived column list unchanged.
 */
package de.ixnovo.Kai.server.batch.mandanten;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.util.Collection;

public class BuckrWriter extends ExcelWriter<Buchungskreis> {
    public BuckrWriter(String name, String tempFileName) {
        super(name, Buchungskreis.class, tempFileName);
    }

    /**
     * Returns the list it receives, so every sheet gets exactly the columns derived from the
     * annotations.
     */
    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(String sheetName, Collection<ExcelAnnotationValue> excelAnnotationValueList) {
        return excelAnnotationValueList;
    }
}
