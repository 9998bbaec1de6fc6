/*
 * Reads asset rows from the sheet "Datenübergabe Anlagenbuch" into maps keyed by field name, using
 * the field definitions of the dialog tableau. The constructor builds the primary-key fields and
 * runs their formulas once. It also keeps template fields and definition/formatter pairs for all
 * primary-key and data fields. updateColumnList declares the expected columns, with captions of
 * the form name:label and a type taken from each field's data type. setPojoValues then turns each
 * row into a map that starts from the computed primary-key fields and adds a cloned, filled field
 * for each mapped column.
 */
package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FeldDef;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class AnlagenExcelReader extends ExcelReader<Map<String, Object>> {
    private record DuF (AnlTabFeldDef def, B2DataElementItem formatter) {};
    
    private final Map<String, DuF> dufMap = new TreeMap<>();
    private final Map<String, AnlTabField> atfPKeyMap;
    private final Map<String, AnlTabField> atfMap;

    /**
     * Constructor
     *
     * @param name            name of jobexecutioncontext
     * @param serviceProvider connection to data world
     * @param user            the user to log in other services
     * @param buckr           buckr
     * @param tempFileName    the filename of import file
     * @throws ServiceException on any errors
     */
    public AnlagenExcelReader(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, String tempFileName) throws ServiceException {
        super(name, null, tempFileName);

        // read structure of anlagen
        AnlTab anlTab = serviceProvider.getAnlagenTableauService().getDialogTableau(user, buckr);

        // read the pkey field list
        List<AnlTabFeldDef> atfPKeyList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X']", false);
        try {
            // Duplicate field names keep the first definition; a FreeItemException from the mapper
            // is rethrown as RuntimeException and then wrapped as ServiceException by the catch
            // below.
            atfPKeyMap = atfPKeyList.stream().collect(Collectors.toMap(
                    AnlTabFeldDef::getFieldname,
                    v -> {
                        try {
                            return new AnlTabField(v);
                        } catch (FreeItemException e) {
                            throw new RuntimeException(e);
                        }
                    },
                    (k1, k2) -> k1,
                    TreeMap::new));
            FormelParser fp = new FormelParser();
            fp.init(atfPKeyMap, new FormelFunctions(serviceProvider, user, buckr));
            // The formulas run once here over the primary-key fields, so every row later starts
            // from these computed values.
            fp.computeAllFormeln(false);
        } catch (Exception e) {
            throw new ServiceException(e);
        }

        // read the whole field list
        List<AnlTabFeldDef> atfList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
        // This stream is outside the try, so a FreeItemException leaves the constructor as a
        // RuntimeException; dufMap is filled as a side effect of the value mapper.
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
    protected String getSheetName() {
        return "Datenübergabe Anlagenbuch";
    }

    @Override
    protected Map<String, Object> setPojoValues(Row row, Map<Integer, ExcelAnnotationValue> columnMap) throws ExcelImportException {
        // The copy holds the same field objects as atfPKeyMap, shared by all rows; a mapped column
        // with the same field name replaces its entry with a clone instead of changing the shared
        // object.
        Map<String, Object> value = new TreeMap<>(atfPKeyMap);
        try {
            // The bound is inclusive, but POI's getLastCellNum is one past the last cell index, so
            // the extra index finds no cell and is skipped; an empty row returns -1 and runs no
            // iteration.
            for (int i = 0; i <= row.getLastCellNum(); i++) {

                ExcelAnnotationValue eav = columnMap.get(i);
                if (eav == null)
                    continue;

                Cell cell = row.getCell(i);
                if (cell == null)
                    continue;

                Object cellValue = ExcelUtils.getCellValue(cell, eav);
                // Dates and numbers become text in the column's output format, numbers with German
                // symbols, e.g. pattern #,##0.00 turns 1234.5 into 1.234,50.
                if (cellValue instanceof Date) {
                    cellValue = new SimpleDateFormat(eav.getOutputFormatString()).format(cellValue);
                }
                else if (cellValue instanceof BigDecimal) {
                    cellValue = new DecimalFormat(eav.getOutputFormatString(), DecimalFormatSymbols.getInstance(Locale.GERMANY)).format(cellValue);
                }

                // Field columns carry captions like A0005:Label, as built in updateColumnList;
                // only the part before the first colon names the field.
                if (eav.getCaption().startsWith("A")) {
                    String atfName = eav.getCaption().split(":", 2)[0];
                    // The template from atfMap is cloned so it stays unchanged between rows; a
                    // name missing from atfMap throws here and is reported through
                    // ExcelImportException.
                    AnlTabField atf = (AnlTabField) atfMap.get(atfName).clone();
                    atf.setStringValue(cellValue == null ? "" : cellValue.toString());
                    value.put(atf.getName(), atf);
                }
                else {
                    // Other columns, such as nummer, keep the raw cell value under their caption.
                    value.put(eav.getCaption(), cellValue);
                }
            }
        } catch (Exception e) {
            throw new ExcelImportException(getSheetName(), row, e);
        }        return value;
    }

    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(Collection<ExcelAnnotationValue> excelAnnotationValueList) throws Exception {
        long count = 0;

        // Spalte "nummer" wird immer mit ausgeschrieben
        excelAnnotationValueList.add(new ExcelAnnotationValue(String.class, "nummer", "nummer", null, Const.DF_000.format(count += 1) + "nummer"));

        // the rest of the fields
        for (AnlTabField atf: atfMap.values()) {
            // Fields whose first mode is A, in any case, get no column; the others follow atfMap's
            // field-name order after nummer.
            if (!"A".equalsIgnoreCase(atf.getMode(0))) {
                DuF duf = dufMap.get(atf.getName());
                if (duf != null) {
                    // Zahlen maps to BigDecimal, Datum to Date and anything else to String; this
                    // type travels with the column into ExcelUtils.getCellValue.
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
