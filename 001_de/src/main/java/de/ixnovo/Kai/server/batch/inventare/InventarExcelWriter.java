/*
 * Writes inventory items to an Excel workbook: one default sheet for the inventory's own columns
 * and free fields, and one extra sheet per movement rubrik. The constructor records which sheets
 * to produce in rubrikMap, in insertion order. open builds the columns through updateColumnList,
 * merging the base columns and every non-movement rubrik into the default sheet and giving each
 * movement rubrik its own sheet. prepareRow loads an item's free fields into ffMap, and
 * createCellValue reads "#" columns from there, so prepareRow must run for an item before its
 * cells are created. write then appends one row per movement with values to each movement sheet,
 * and close clears the shared state.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Kai.freeItems.FormelFunctionsNG;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Bewegung;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;
import de.ixnovo.spring.AnnotationHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.jspecify.annotations.NonNull;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;

public class InventarExcelWriter extends ExcelWriter<Inventar> {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    /**
     * Keys are sheet names in insertion order; the default sheet name maps to null when base
     * inventory columns are wanted, and every other key maps to its Rubrik.
     */
    private final Map<String, Rubrik> rubrikMap;
    /**
     * Free fields of the item last passed to prepareRow, by name; replaced for each item.
     */
    private final Map<String, Freifeld> ffMap;
    private final FormelFunctionsNG formelFunctions;

    public InventarExcelWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr,
                               List<Rubrik> rubrikList, boolean withGrund,
                               String tempFileName) throws ServiceException {
        // Uses the sheet name declared for Inventar as the default sheet.
        this(name, AnnotationHelper.getExcelSheetName(Inventar.class), serviceProvider, user, buckr, rubrikList, withGrund, tempFileName);
    }

    /**
     * Writes the inventory columns to the sheet of the given name.
     */
    public InventarExcelWriter(String name, String sheetName, ServiceProvider serviceProvider, User user, Buchungskreis buckr,
                               List<Rubrik> rubrikList, boolean withGrund,
                               String tempFileName) throws ServiceException {
        super(name, sheetName, Inventar.class, tempFileName);
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        ffMap = new TreeMap<>();
        formelFunctions = new FormelFunctionsNG(serviceProvider, user, buckr);
        // A rubrik whose name equals the default sheet name would replace the null marker, and a
        // repeated rubrik name keeps its first position but holds the last Rubrik.
        rubrikMap = new LinkedHashMap<>();
        // do we have inventar columns?
        if (withGrund)
            rubrikMap.put(getDefaultSheetName(), null);
        // any rubriks?
        if (rubrikList != null)
            rubrikList.forEach(rubrik -> rubrikMap.put(rubrik.getRubrik(), rubrik));
    }

    @Override
    public void open(@NonNull ExecutionContext executionContext) throws ItemStreamException {
        try {
            // All non-movement entries share this one list: the default entry adds the annotated
            // inventory columns, and each non-movement rubrik merges its free fields into it in
            // place, so later entries build on the columns gathered so far.
            List<ExcelAnnotationValue> inventarSheetColumns = new ArrayList<>();
            for (Map.Entry<String, Rubrik> entry : rubrikMap.entrySet())
                if (entry.getValue() == null || !entry.getValue().isBewegung())
                    updateColumnList(entry.getKey(), inventarSheetColumns);
            // Without base columns or non-movement rubriks, no default sheet is created.
            if (!inventarSheetColumns.isEmpty())
                getOrAddSheet(getDefaultSheetName(), inventarSheetColumns);

            // Each movement rubrik gets its own sheet named after it, built from an empty list.
            for (Map.Entry<String, Rubrik> entry : rubrikMap.entrySet())
                if (entry.getValue() != null && entry.getValue().isBewegung())
                    getOrAddSheet(entry.getKey(), updateColumnList(entry.getKey(), new ArrayList<>()));
        } catch (Exception _ex) {
            // Errors are logged and rethrown as ItemStreamException.
            throw new ItemStreamException(B2Protocol.getInstance().error(_ex));
        }
    }

    /**
     * For the default sheet, this adds the annotated Inventar columns minus mandant, withfoto and,
     * unless the code is "0000", buckr. For a known rubrik, it rebuilds the list as a sorted merge
     * of the given columns, the key columns and the rubrik's free fields. For any other name, the
     * list comes back unchanged. The passed collection is changed in place and also returned.
     */
    protected Collection<ExcelAnnotationValue> updateColumnList(String sheetName, Collection<ExcelAnnotationValue> excelAnnotationValueList, boolean onlyMusterFields) throws Exception {
        // Inventardaten?
        if (sheetName.equals(getDefaultSheetName())) {
            excelAnnotationValueList.addAll(ExcelAnnotationValue.createExcelAnnotationValues(Inventar.class));
            excelAnnotationValueList.removeIf(eav -> eav.getFieldName().equals("mandant") || eav.getFieldName().equals("withfoto") ? true : !buckr.getBuckr().equals("0000") && eav.getFieldName().equals("buckr"));
        } else if (rubrikMap.containsKey(sheetName)) {
            Rubrik rbk = rubrikMap.get(sheetName);
            if (rbk != null) {
                // Existing columns are keyed by their order value or, without one, by field name;
                // on a duplicate key the first column wins, and the TreeMap fixes the final column
                // order.
                Map<String, ExcelAnnotationValue> eavMap = excelAnnotationValueList.stream().collect(Collectors.toMap(eav -> Optional.ofNullable(eav.getOrder()).orElse(eav.getFieldName()),
                                eav -> eav,
                                (k1, k2) -> k1,
                                TreeMap::new));

                // Key columns use order keys such as 010buckr and 020nummer, which sort before
                // keys starting with a letter and so come first; putIfAbsent keeps a column
                // already present under the same key.
                if (buckr.getBuckr().equals("0000"))
                    eavMap.putIfAbsent("010buckr", new ExcelAnnotationValue(String.class, "buckr", "BucKr", null, "010buckr"));
                eavMap.putIfAbsent("020nummer", new ExcelAnnotationValue(String.class, "nummer", "nummer", null, "020nummer"));
                eavMap.putIfAbsent("040bez", new ExcelAnnotationValue(String.class, "bez", "bezeichnung", null, "040bez"));
                if (rbk.isBewegung()) {
                    // Movement sheets always get a Long lfdnr column with pattern #0, overwriting
                    // any existing entry, and take all of the rubrik's free fields regardless of
                    // onlyMusterFields.
                    eavMap.put("050lfdnr", new ExcelAnnotationValue(Long.class, "lfdnr", "lfdnr", "#0", "050lfdnr"));
                    serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true)
                            .forEach(ffd -> {
                                // Only definitions of this rubrik are taken; a name already
                                // present with a different type or trimmed format falls back to a
                                // plain String column without format.
                                if (rbk.getRubrik().equals(ffd.getRubrik())) {
                                    ExcelAnnotationValue eav = eavMap.get(ffd.getName());
                                    Class<?> type = ffd.getDatatyp().equals("Zahlen") ? BigDecimal.class : ffd.getDatatyp().equals("Datum") ? Date.class : String.class;
                                    String outputFormat = Methods.freifeldDef2ColumnFormatString(ffd);
                                    if (eav == null)
                                        eavMap.put(ffd.getName(), new ExcelAnnotationValue(type, ffd.getName(), "#" + ffd.getName().toUpperCase(), outputFormat, null));
                                    else
                                        // haben wir den Typ geändert?
                                        if (!eav.getType().equals(type) ||
                                                !Optional.ofNullable(eav.getOutputFormatString()).orElse("").trim().equals(Optional.ofNullable(outputFormat).orElse("").trim()))
                                            eavMap.put(ffd.getName(), new ExcelAnnotationValue(String.class, ffd.getName(), "#" + ffd.getName().toUpperCase(), null, null));
                                }
                            });
                } else {
                    serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true)
                        .forEach(ffd -> {
                            if (rbk.getRubrik().equals(ffd.getRubrik())) {
                                // Non-movement rubriks honour onlyMusterFields, taking only
                                // definitions flagged H or W when it is set.
                                if (!onlyMusterFields || "H".equalsIgnoreCase(ffd.getMusterflag()) || "W".equalsIgnoreCase(ffd.getMusterflag())) {
                                    ExcelAnnotationValue eav = eavMap.get(ffd.getName());
                                    Class<?> type = ffd.getDatatyp().equals("Zahlen") ? BigDecimal.class : ffd.getDatatyp().equals("Datum") ? Date.class : String.class;
                                    String outputFormat = Methods.freifeldDef2ColumnFormatString(ffd);
                                    if (eav == null)
                                        eavMap.put(ffd.getName(), new ExcelAnnotationValue(type, ffd.getName(), "#" + ffd.getName().toUpperCase(), outputFormat, null));
                                    else
                                        // haben wir den Typ geändert?
                                        if (!eav.getType().equals(type) ||
                                                !Optional.ofNullable(eav.getOutputFormatString()).orElse("").trim().equals(Optional.ofNullable(outputFormat).orElse("").trim()))
                                            eavMap.put(ffd.getName(), new ExcelAnnotationValue(String.class, ffd.getName(), "#" + ffd.getName().toUpperCase(), null, null));
                                }
                            }
                        });
                }

                // The caller's collection is replaced by the merged columns in key order; in open,
                // this is the shared default-sheet list.
                excelAnnotationValueList.clear();
                excelAnnotationValueList.addAll(eavMap.values());
            }
        }
        return excelAnnotationValueList;
    }

    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(String sheetName, Collection<ExcelAnnotationValue> excelAnnotationValueList) throws Exception {
        return updateColumnList(sheetName, excelAnnotationValueList, false);
    }

    @Override
    protected void prepareRow(Inventar value) throws Exception {
        // Mandant comes from the writer's Buchungskreis and overrides the item's own value.
        value.setMandant(buckr.getMandant());

        // berechne beim Inventar alle Formelfelder
        formelFunctions.setInv(value);

        // lade alle freifeldern
        Map<String, Freifeld> _ffMap = serviceProvider.getInventarService()
                .getFreifelder(user, value, true, false).stream()
                .collect(Collectors.toMap(k -> k.getName(), v -> v, (k1, k2) -> k1, TreeMap::new));

        // The field is final, so it is cleared and refilled rather than reassigned; a name
        // repeated in the service result keeps its first Freifeld.
        ffMap.clear();
        ffMap.putAll(_ffMap);
    }

    @Override
    protected Object createCellValue(Inventar value, ExcelAnnotationValue eav) throws Exception {
        // "#" columns are free fields, looked up in ffMap by field name; a free field the item
        // lacks yields null.
        if (eav.getCaption().startsWith("#")) {
            Freifeld ff = ffMap.get(eav.getFieldName());
            if (ff != null) {
                try {
                    // For numbers, empty becomes zero and a BigDecimal is returned as is;
                    // otherwise German-style text is normalised, so 1.234,50 loses the dot, the
                    // comma becomes a point, and the result is 1234.50.
                    if (eav.getType() == BigDecimal.class) {
                        if (ff.isEmpty())
                            return BigDecimal.ZERO;
                        if (ff.getValue() instanceof BigDecimal)
                            return ff.getValue();
                        else
                            return new BigDecimal(ff.getStringValue()
                                    .replaceAll("\\.", "")
                                    .replaceAll(",", "."));
                    } else if (eav.getType() == Date.class) {
                        // Dates come back as raw text when the column has no format and as a
                        // parsed Date otherwise; an empty date or text field falls through to
                        // null.
                        if (!ff.isEmpty())
                            if (eav.getOutputFormatString() == null)
                                return ff.getStringValue();
                            else
                                return new SimpleDateFormat(eav.getOutputFormatString()).parse(ff.getStringValue());
                    } else if (!ff.isEmpty())
                        return ff.getStringValue();
                } catch (Throwable _ex) {
                    // Any conversion error is logged and reported with the raw value, with the
                    // field name put before the message.
                    Throwable ex = B2Protocol.getInstance().error(_ex);
                    throw new ExcelImportException(getDefaultSheetName(), ff.getValue(), new Exception(eav.getFieldName() + ": " + ex.getMessage()));
                }
            }
        } else {
            // Annotated columns go through their getter in the base writer; columns without a
            // getter are matched by field name, ignoring case, and any unmatched one stays empty.
            if (eav.getGetterMethod() != null) {
                return super.createCellValue(value, eav);
            } else if (eav.getFieldName().equalsIgnoreCase("buckr")) {
                return value.getBuckr();
            } else if (eav.getFieldName().equalsIgnoreCase("nummer")) {
                return value.getNummer();
            } else if (eav.getFieldName().equalsIgnoreCase("bez")) {
                return value.getBezeichnung();
            }
        }
        return null;
    }

    @Override
    public void write(Inventar item, Throwable error) throws Exception {
        // normal inventar
        super.write(getDefaultSheetName(), item, error);

        // Movement rows are written only for a real item, after its default-sheet row.
        if (item != null) {
            for (Rubrik rubrik : rubrikMap.values())
                if (rubrik != null && rubrik.isBewegung()) {
                    // Columns are the ones registered for this rubrik's sheet, and the same
                    // collection is used to look up or add that sheet.
                    Map<String, ExcelAnnotationValue> eavMap = super.getEavMap(rubrik.getRubrik());

                    // auch für bewegte freifelder brauchen wir ein Sheet
                    Sheet sheet = getOrAddSheet(rubrik.getRubrik(), eavMap.values());
                    if (sheet != null) {
                        // Freifeld objects for the item's Buchungskreis, types and this rubrik,
                        // keyed by name; the same objects serve as value holders for every
                        // movement of the item.
                        Map<String, Freifeld> ffBewegMap = serviceProvider.getFreifeldDefService().getFreifeldList(user, buckr.getMandant(), item.getBuckr(), item.getHaupttyp(), item.getUntertyp(), List.of(rubrik)).stream()
                                .collect(Collectors.toMap(k -> k.getName(), v -> v, (k1, k2) -> k1, TreeMap::new));

                        // read all movements
                        List<Bewegung> bewegungList = serviceProvider.getInventarService().getBewegungen(user, item, rubrik, null, -1, false);

                        // walk through all movements
                        for (Bewegung bewegung : bewegungList) {
                            // get values of moved fields
                            TreeMap<String, BewColValue> bcvMap = serviceProvider.getInventarService().getBewegWerte(user, bewegung, bewegung, false).stream()
                                    .collect(Collectors.toMap(k -> k.getName(), v -> v, (k1, k2) -> k1, TreeMap::new));

                            // Movements without any values produce no row.
                            if (!bcvMap.isEmpty()) {
                                StringBuilder sb = new StringBuilder();
                                // The new row goes after the current last row, and each cell below
                                // addresses it through getLastRowNum.
                                sheet.createRow(sheet.getLastRowNum() + 1);
                                int column = 0;
                                for (ExcelAnnotationValue eav : eavMap.values()) {
                                    Object cellValue = null;

                                    if (eav.getFieldName().equalsIgnoreCase("buckr")) {
                                        cellValue = item.getBuckr();
                                    } else if (eav.getFieldName().equalsIgnoreCase("nummer")) {
                                        cellValue = item.getNummer();
                                    } else if (eav.getFieldName().equalsIgnoreCase("bez")) {
                                        cellValue = item.getBezeichnung();
                                    } else if (eav.getFieldName().equalsIgnoreCase("lfdnr")) {
                                        // lfdnr is read from the value whose name sorts first in
                                        // bcvMap, which is non-empty here.
                                        cellValue = bcvMap.firstEntry().getValue().getLfdnr();
                                    } else {
                                        Freifeld ff = ffBewegMap.get(eav.getFieldName());
                                        if (ff != null) {
                                            BewColValue bcv = bcvMap.get(eav.getFieldName());
                                            // The shared Freifeld gets this movement's value, or
                                            // null when the movement lacks the field, so a value
                                            // from an earlier movement is overwritten.
                                            ff.setValue(bcv == null ? null : bcv.getValue(), true);
                                            try {
                                                // Conversion mirrors createCellValue: empty numbers
                                                // become zero, German-style number text is
                                                // normalised, and dates are parsed only when the
                                                // column has a format.
                                                if (eav.getType() == BigDecimal.class) {
                                                    if (ff.isEmpty())
                                                        cellValue = BigDecimal.ZERO;
                                                    else if (ff.getValue() instanceof BigDecimal)
                                                        cellValue = ff.getValue();
                                                    else
                                                        cellValue = new BigDecimal(ff.getStringValue()
                                                                .replaceAll("\\.", "")
                                                                .replaceAll(",", "."));
                                                } else if (eav.getType() == Date.class) {
                                                    if (!ff.isEmpty())
                                                        if (eav.getOutputFormatString() == null)
                                                            cellValue = ff.getStringValue();
                                                        else
                                                            cellValue = new SimpleDateFormat(eav.getOutputFormatString()).parse(ff.getStringValue());
                                                } else if (!ff.isEmpty())
                                                    cellValue = ff.getStringValue();
                                            } catch (Throwable _ex) {
                                                Throwable ex = B2Protocol.getInstance().error(_ex);
                                                throw new ExcelImportException(getDefaultSheetName(), ff.getValue(), new Exception(eav.getFieldName() + ": " + ex.getMessage()));
                                            }
                                        }
                                    }
                                    // Cells are filled left to right in eavMap order, one per
                                    // column even when the value is null.
                                    getExcelUtils().createCell(sheet, sheet.getLastRowNum(), column++, eav.getOutputFormatString(), cellValue);
                                    if (sb.length() > 0)
                                        getExcelUtils().createCell(sheet, sheet.getLastRowNum(), column++, null, sb.substring(0, sb.length() - 1));
                                }
                            }
                        }
                    }
                }
        }
    }

    @Override
    public void close() throws ItemStreamException {
        try {
            super.close();
        } finally {
            // State is cleared even if the base close fails; with rubrikMap empty, a later open on
            // this instance would set up no sheets.
            rubrikMap.clear();
            ffMap.clear();
            formelFunctions.setInv(null);
        }
    }
}
