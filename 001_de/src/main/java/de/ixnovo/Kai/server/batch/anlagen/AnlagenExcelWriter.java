/*
 * Writes asset rows to the sheet "Datenübergabe Anlagenbuch" with the same column layout that
 * AnlagenExcelReader builds. The constructor loads the primary-key and data fields of the dialog
 * tableau into template fields and definition/formatter pairs. updateColumnList declares a nummer
 * column followed by one column per field. createCellValue then converts each row's field into a
 * cell value through that field's definition and formatter.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FeldDef;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class AnlagenExcelWriter extends ExcelWriter<Map<String, Object>> {
    private record DuF (AnlTabFeldDef def, B2DataElementItem formatter) {};

    private final Map<String, DuF> dufMap = new TreeMap<>();
    private final Map<String, AnlTabField> atfMap;

    /**
     * Constructor
     *
     * @param name            name of jobexecutioncontext
     * @param serviceProvider connection to data world
     * @param user            the user to log in other services
     * @param buckr           buckr
     * @param tempFileName    the filename of export file
     * @throws ServiceException on any errors
     */
    public AnlagenExcelWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, String tempFileName) throws ServiceException {
        super(name, null, tempFileName);

        // read structure of anlagen
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getDialogTableau(user, buckr);

        // read the whole field list
        List<AnlTabFeldDef> atfList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
        // Duplicate field names keep the first field in atfMap; dufMap is filled as a side effect
        // of the value mapper, and a FreeItemException leaves the constructor as a
        // RuntimeException.
        atfMap = atfList.stream().collect(Collectors.toMap(
                AnlTabFeldDef::getFieldname,
                v -> {
                    try {
                        dufMap.put(v.getFieldname(), new DuF(v, FeldDef.createFormatter(v)));
                        return new AnlTabField(v);
                    } catch (FreeItemException e) {
                        throw new RuntimeException(e);
                    }
                },
                (k1, k2) -> k1,
                TreeMap::new));
    }

    @Override
    protected String getDefaultSheetName() {
        return "Datenübergabe Anlagenbuch";
    }

    @Override
    protected Object createCellValue(Map<String, Object> value, ExcelAnnotationValue eav) throws Exception {
        Object cv = value.get(eav.getFieldName());
        // Field values are converted by the field's definition and formatter; fields without a
        // pair fall back to their string value.
        if (cv instanceof AnlTabField atf) {
            DuF duf = dufMap.get(atf.getName());
            if (duf != null) {
                return FeldDef.convertValue(atf.getStringValue(), false, duf.def, duf.formatter);
            }
            else {
                return atf.getStringValue();
            }
        }
        else {
            // Plain values such as nummer pass through unchanged; a key the row lacks gives null.
            return cv;
        }
    }

    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(String sheetName, Collection<ExcelAnnotationValue> excelAnnotationValueList) throws Exception {
        long count = 0;

        // Spalte "nummer" wird immer mit ausgeschrieben
        excelAnnotationValueList.add(new ExcelAnnotationValue(String.class, "nummer", "nummer", null, Const.DF_000.format(count += 1) + "nummer"));

        // the rest of the fields
        for (AnlTabField atf: atfMap.values()) {
            // Fields whose first mode is A, in any case, get no column; the name:label captions
            // built here are what the reader splits at the first colon to find the field.
            if (!"A".equalsIgnoreCase(atf.getMode(0))) {
                DuF duf = dufMap.get(atf.getName());
                if (duf != null) {
                    // Zahlen maps to BigDecimal, Datum to Date and other data types to String, and
                    // the output format comes from the field definition, so the cell type matches
                    // what the reader expects for the column.
                    Class<?> type = duf.def.getDatatyp().equals("Zahlen") ? BigDecimal.class : duf.def.getDatatyp().equals("Datum") ? Date.class : String.class;
                    String outputFormat = Methods.freifeldDef2ColumnFormatString(duf.def);
                    excelAnnotationValueList.add(new ExcelAnnotationValue(type, atf.getName(), atf.getName() + ":" + atf.getBezeichnung(), outputFormat, Const.DF_000.format(count += 1) + atf.getName()));
                }
                else {
                    excelAnnotationValueList.add(new ExcelAnnotationValue(String.class, atf.getName(), atf.getName() + ":" + atf.getBezeichnung(), null, Const.DF_000.format(count += 1) + atf.getName()));
                }
            }
        }

        return excelAnnotationValueList;
    }
}
