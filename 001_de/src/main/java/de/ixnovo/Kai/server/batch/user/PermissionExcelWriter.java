/*
 * Excel writer for Permission rows that drops the "mandant" column when built with withMandant
 * false. One writer class can then serve an export across all mandants and an export limited to a
 * single mandant.
 */
package de.ixnovo.Kai.server.batch.user;

import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.util.Collection;

public class PermissionExcelWriter extends ExcelWriter<Permission> {
    private final boolean withMandant;

    public PermissionExcelWriter(String name, String tempFileName, boolean withMandant) {
        super(name, Permission.class, tempFileName);

        this.withMandant = withMandant;
    }

    /**
     * The column list is edited in place with removeIf, and the same collection object is handed
     * back.
     */
    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(String sheetName, Collection<ExcelAnnotationValue> excelAnnotationValueList) {
        if(!withMandant) {
            excelAnnotationValueList.removeIf(eav -> eav.getFieldName().equals("mandant"));
        }

        return excelAnnotationValueList;
    }
}
