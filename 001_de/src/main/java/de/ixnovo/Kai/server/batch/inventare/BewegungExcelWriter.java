/*
 * Writes lists of BewColValue into a workbook, one sheet per rubrik named after it. open creates a
 * sheet for each rubrik flagged isBewegung, with columns from updateColumnList. write appends one
 * spreadsheet row per list: buckr, nummer and lfdnr are taken from the first entry, and each free
 * field value goes under its column, plus an extra error cell when an error is given.
 * updateColumnList orders columns through a TreeMap keyed by order string or field name, so the
 * numbered standard columns come before the free fields. rubrikMap links sheet names to rubriks
 * and decides which sheets get these columns.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.jspecify.annotations.NonNull;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;

/**
 * ExcelWriter schreibt je Rubrik ein Arbeitsblatt
 */
public class BewegungExcelWriter extends ExcelWriter<List<BewColValue>> {

    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    private final Map<String, Rubrik> rubrikMap;

    public BewegungExcelWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, List<Rubrik> rubrikList, String tempFileName) throws ServiceException {
        super(name, null, tempFileName);

        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        // Collectors.toMap makes a duplicate rubrik name throw IllegalStateException here, and
        // iteration over the map does not follow the list order.
        this.rubrikMap = rubrikList.stream().collect(Collectors.toMap(r -> r.getRubrik(), r -> r));
    }

    @Override
    public void open(@NonNull ExecutionContext executionContext) throws ItemStreamException {
        /*
        Gehe durch die Rubrikliste
        */
        try {
            // Sheets are created up front, so every movement rubrik gets its sheet even if no row
            // is ever written to it; the empty list means the columns come from the rubrik alone.
            for (Map.Entry<String, Rubrik> entry : rubrikMap.entrySet())
                if (entry.getValue() != null && entry.getValue().isBewegung()) {
                    getOrAddSheet(entry.getKey(), updateColumnList(entry.getKey(), new ArrayList<>()));
                }
        } catch (Exception e) {
            // Any failure is logged and rethrown as ItemStreamException, so opening the writer
            // fails.
            throw new ItemStreamException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    protected void write(String sheetName, List<BewColValue> item, Throwable error) throws Exception {
        // A null item is handed to the base class; only real rows are written here.
        if (item != null) {
            // item ist eine Liste von BewColValue! Entsprechend muss nun die Zeile geschrieben werden

            Collection<ExcelAnnotationValue> excelAnnotationValueList = getEavMap(sheetName).values();
            // Columns come from the sheet's stored column map, and the sheet is fetched or created
            // with them; if no sheet is returned, the row is not written.
            Sheet sheet = getOrAddSheet(sheetName, excelAnnotationValueList);
            if (sheet == null)
                return;

            // Values are keyed by field name, and the later entry wins when names repeat, so two
            // values for farbe keep the second.
            Map<String, Object> bcvMap = item.stream()
                    .collect(Collectors.toMap(
                            BewColValue::getName,
                            BewColValue::getValue,
                            (k1, k2) -> k2,
                            TreeMap::new
                    ));

            // The new row becomes the last row, so every createCell below addresses it through
            // getLastRowNum.
            sheet.createRow(sheet.getLastRowNum() + 1);

            int column = 0;
            // column is advanced for every column, so each value lands in its column's position;
            // the standard values use item.getFirst, which needs a non-empty list.
            for (ExcelAnnotationValue eav : excelAnnotationValueList) {
                if (eav.getCaption().equalsIgnoreCase("buckr")) {
                    // Schreibe die Buchungskreis-Nummer
                    getExcelUtils().createCell(sheet, sheet.getLastRowNum(), column++, eav.getOutputFormatString(), item.getFirst().getBuckr());
                } else if (eav.getCaption().equalsIgnoreCase("nummer")) {
                    // Schreibe die Inventarnummer
                    getExcelUtils().createCell(sheet, sheet.getLastRowNum(), column++, eav.getOutputFormatString(), item.getFirst().getNummer());
                } else if (eav.getCaption().equalsIgnoreCase("lfdnr")) {
                    // Schreibe die Laufende Nummer
                    getExcelUtils().createCell(sheet, sheet.getLastRowNum(), column++, eav.getOutputFormatString(), item.getFirst().getLfdnr());
                } else if (eav.getCaption().equalsIgnoreCase("bezeichnung")) {
                    // Schreibe die Bezeichnung
                    getExcelUtils().createCell(sheet, sheet.getLastRowNum(), column++, eav.getOutputFormatString(), "?");
                } else {
                    // Free field columns look up their value by field name; a field missing from
                    // this row writes null, while a bezeichnung column above only gets "?".
                    getExcelUtils().createCell(sheet, sheet.getLastRowNum(), column++, eav.getOutputFormatString(), bcvMap.get(eav.getFieldName()));
                }
            }

            // The error text goes into one extra cell directly after the last regular column.
            if (error != null) {
                // Es gab einen Fehler. Erstelle Fehlerspalte!
                getExcelUtils().createCell(sheet, sheet.getLastRowNum(), column++, null, B2Utils.getCause(error).getMessage());
            }

        } else
            super.write(sheetName, item, error);
    }

    /**
     * Only sheets named after a known rubrik get these columns; any other sheet name returns the
     * list unchanged.
     */
    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(String sheetName, Collection<ExcelAnnotationValue> excelAnnotationValueList) throws Exception {
        if (rubrikMap.containsKey(sheetName)) {
            Rubrik rbk = rubrikMap.get(sheetName);
            if (rbk != null) {
                // Existing columns are keyed by their order string, or by field name when order is
                // null, keeping the first on duplicates; the TreeMap then sets the column order.
                // Digits sort before letters, so keys 010buckr, 020nummer, 050lfdnr and a free
                // field Farbe come out in that order.
                Map<String, ExcelAnnotationValue> eavMap = excelAnnotationValueList.stream()
                        .collect(Collectors.toMap(
                                eav -> Optional.ofNullable(eav.getOrder()).orElse(eav.getFieldName()),
                                eav -> eav,
                                (k1, k2) -> k1,
                                TreeMap::new
                        ));

                // Standardfelder
                if (buckr.getBuckr().equals("0000"))
                    eavMap.putIfAbsent("010buckr", new ExcelAnnotationValue(String.class, "buckr", "BucKr", null, "010buckr"));
                // putIfAbsent keeps a column already supplied under the same key; the BucKr column
                // above is added only for buchungskreis "0000".
                eavMap.putIfAbsent("020nummer", new ExcelAnnotationValue(String.class, "nummer", "nummer", null, "020nummer"));
                if (rbk.isBewegung()) {
                    // Movement rubriks always get lfdnr as a Long column with format #0, replacing
                    // any earlier entry under that key.
                    eavMap.put("050lfdnr", new ExcelAnnotationValue(Long.class, "lfdnr", "lfdnr", "#0", "050lfdnr"));
                    // Freifelder
                    serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true).stream()
                            .forEach(ffd -> {
                                // Only this rubrik's definitions become columns; free field
                                // columns have no order string, so they are keyed and sorted by
                                // name.
                                if (rbk.getRubrik().equals(ffd.getRubrik())) {
                                    ExcelAnnotationValue eav = eavMap.get(ffd.getName());
                                    Class<?> type = (ffd.getDatatyp().equals("Zahlen") ? BigDecimal.class : (ffd.getDatatyp().equals("Datum") ? Date.class : String.class));
                                    String outputFormat = Methods.freifeldDef2ColumnFormatString(ffd);

                                    // The caption "#" plus the upper-cased name is the same scheme
                                    // BewegungExcelReader uses to recognise free fields.
                                    if (eav == null)
                                        eavMap.put(ffd.getName(), new ExcelAnnotationValue(type, ffd.getName(), "#" + ffd.getName().toUpperCase(), outputFormat, null));
                                    else if (!eav.getType().equals(type)
                                            || !Optional.ofNullable(eav.getOutputFormatString()).orElse("").trim().equals(
                                                    Optional.ofNullable(outputFormat).orElse("").trim())) {
                                        // Format hat sich geändert. Unbedingt als String einlesen!
                                        eavMap.put(ffd.getName(), new ExcelAnnotationValue(String.class, ffd.getName(), "#" + ffd.getName().toUpperCase(), null, null));
                                    }
                                }
                            });
                } else {
                    // Rubriks not flagged isBewegung get the same free field columns, but no lfdnr
                    // column.
                    serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true).stream()
                            .forEach(ffd -> {
                                if (rbk.getRubrik().equals(ffd.getRubrik())) {
                                    ExcelAnnotationValue eav = eavMap.get(ffd.getName());
                                    Class<?> type = (ffd.getDatatyp().equals("Zahlen") ? BigDecimal.class : (ffd.getDatatyp().equals("Datum") ? Date.class : String.class));
                                    String outputFormat = Methods.freifeldDef2ColumnFormatString(ffd);

                                    if (eav == null)
                                        eavMap.put(ffd.getName(), new ExcelAnnotationValue(type, ffd.getName(), "#" + ffd.getName().toUpperCase(), outputFormat, null));
                                    else if (!eav.getType().equals(type)
                                            || !Optional.ofNullable(eav.getOutputFormatString()).orElse("").trim().equals(
                                                Optional.ofNullable(outputFormat).orElse("").trim())) {
                                        // Format hat sich geändert. Unbedingt als String einlesen!
                                        eavMap.put(ffd.getName(), new ExcelAnnotationValue(String.class, ffd.getName(), "#" + ffd.getName().toUpperCase(), null, null));
                                    }
                                }
                            });
                }

                // The caller's collection is refilled in place, so it must be mutable, and the
                // returned reference is that same collection.
                excelAnnotationValueList.clear();
                excelAnnotationValueList.addAll(eavMap.values());
            }
        }

        return excelAnnotationValueList;
    }
}
