/*
 * Excel writer for User rows. It drops the "mandant" column unless withMandant is true, and it
 * blanks each user's password before the base class writes the row, so no password value reaches
 * the sheet.
 */
package de.ixnovo.Kai.server.batch.user;

import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.util.Collection;

public class UserExcelWriter extends ExcelWriter<User> {
    private final boolean withMandant;

    public UserExcelWriter(String name, String tempFileName, boolean withMandant) {
        super(name, User.class, tempFileName);

        this.withMandant = withMandant;
    }

    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(String sheetName, Collection<ExcelAnnotationValue> excelAnnotationValueList) {
        if(!withMandant) {
            excelAnnotationValueList.removeIf(eav -> eav.getFieldName().equals("mandant"));
        }

        return excelAnnotationValueList;
    }

    /**
     * The password is cleared on the passed User object itself, so the caller's item also has no
     * password after this call.
     */
    @Override
    public void write(User item, Throwable error) throws Exception {
        item.setPasswd(null);

        super.write(item, error);
    }
}
