/*
 * Reads a workbook sheet by sheet, one sheet per rubrik, and turns each spreadsheet row into a
 * list of BewColValue entries, one per non-empty free field. read walks the rubrik list in order:
 * it points the base reader at the sheet named after the current rubrik and moves on when that
 * sheet yields nothing or raises an "Arbeitsblatt" error. updateColumnList builds the expected
 * columns from the standard fields and the free field definitions, and fills ffdMap. setPojoValues
 * then converts each row using ffdMap and the current rubrik. The rubrik field is shared state, so
 * both methods work on the rubrik chosen last by read.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelReader;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;
import de.ixnovo.Office.excel.ExcelUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.springframework.batch.item.ItemStreamException;

/**
 * ExcelReader liest je ein Arbeitsblatt nach dem anderen
 */
public class BewegungExcelReader extends ExcelReader<List<BewColValue>> {

    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    /**
     * Private copy of the rubriks still to read; read removes entries from its head, so the
     * caller's list is not changed.
     */
    private final List<Rubrik> rubrikList;
    /**
     * Rubrik whose sheet is being read; it stays null until read picks the first one, and
     * updateColumnList and setPojoValues call getRubrik on it.
     */
    private Rubrik rubrik;
    /**
     * Map
     * Key: Name des Freifeldes
     * Value: FreifeldDef
     */
    private Map<String, FreifeldDef> ffdMap;

    public BewegungExcelReader(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, List<Rubrik> rubrikList, String tempFileName) {
        super(name, null, tempFileName);

        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.rubrikList = new ArrayList<>(rubrikList);
        this.rubrik = null;
    }

    /**
     * Diese Methode MUSS leer sein!!!
     */
    @Override
    protected String getSheetName() {
        return "";
    }

    @Override
    public List<BewColValue> read() throws Exception {

        // The current sheet is read first; only when it yields null does the loop below move on to
        // the next rubrik.
        List<BewColValue> bcv = super.read();

        if (bcv == null) {
            // Each pass drops the head rubrik for good, so each sheet is tried at most once, and
            // once the list is empty read returns null, which ends the step's input.
            while (!rubrikList.isEmpty()) {
                rubrik = rubrikList.remove(0);
                try {
                    // rubrik is assigned before this call so that column setup and row conversion
                    // work with the new rubrik.
                    createIterator(rubrik.getRubrik());
                    bcv = super.read();
                    // If this sheet yields nothing, the loop continues with the next rubrik.
                    if (bcv != null)
                        break;
                } catch (ExcelImportException e) {
                    // Row conversion errors pass through unchanged, so they keep their rubrik and
                    // row details.
                    throw e;
                } catch (Exception e) {
                    Throwable t = B2Protocol.getInstance().error(e);
                    // An error whose message starts with "Arbeitsblatt" is logged and only skips
                    // to the next rubrik; any other error stops the read, wrapped in an
                    // ItemStreamException.
                    if (t.getMessage() != null && t.getMessage().startsWith("Arbeitsblatt")) {
                        // Nichts weiter tun, nächste Rubrik lesen
                    } else throw new ItemStreamException(t);
                }
            }
        }

        return bcv;
    }

    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(Collection<ExcelAnnotationValue> excelAnnotationValueList) throws Exception {
        // Standardfelder
        Map<String, ExcelAnnotationValue> eavMap = new TreeMap<>();

        // All three lookups share one try, so if one fails it is only logged and the columns after
        // it are left out as well.
        try {
            // A BucKr column is expected only for buchungskreis "0000"; otherwise setPojoValues
            // uses the reader's own buchungskreis number.
            if (buckr.getBuckr().equals("0000"))
                eavMap.put("BucKr", new ExcelAnnotationValue(BewColValue.class.getDeclaredField("buckr"), null));
            eavMap.put("nummer", new ExcelAnnotationValue(BewColValue.class.getDeclaredField("nummer"), null));
            eavMap.put("lfdnr", new ExcelAnnotationValue(BewColValue.class.getDeclaredField("lfdnr"), null));

        } catch (Throwable t) {
            B2Protocol.getInstance().printError(t);
        }

        // Freifelder
        ffdMap = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true)
                .stream()
                .collect(Collectors.toMap(
                        k -> k.getName(),
                        v -> v,
                        (k1, k2) -> k1,
                        TreeMap::new
                ));

        // ffdMap is rebuilt on every call from all definitions, keyed and sorted by name, keeping
        // the first definition when names repeat. Only the current rubrik's definitions become
        // columns here, but setPojoValues looks definitions up in the full map.
        ffdMap.values().stream().filter(ffd -> ffd.getRubrik().equals(rubrik.getRubrik()))
                .forEach(ffd -> {
                    ExcelAnnotationValue eav = eavMap.get(ffd.getName());
                    // Datatyp "Zahlen" becomes BigDecimal, "Datum" becomes Date, and anything else
                    // becomes String.
                    Class<?> type = (ffd.getDatatyp().equals("Zahlen") ? BigDecimal.class : (ffd.getDatatyp().equals("Datum") ? Date.class : String.class));
                    String outputFormat = Methods.freifeldDef2ColumnFormatString(ffd);

                    // A new free field column gets caption "#" plus the upper-cased name, so a
                    // field farbe becomes "#FARBE"; setPojoValues recognises free fields by that
                    // leading "#". eavMap holds only the standard fields at this point, so the
                    // replacement branch is reached only by a free field named like one of them.
                    if (eav == null)
                        eavMap.put(ffd.getName(), new ExcelAnnotationValue(type, ffd.getName(), "#" + ffd.getName().toUpperCase(), outputFormat, null));
                    else if (!eav.getType().equals(type)
                            || !Optional.ofNullable(eav.getOutputFormatString()).orElse("").trim().equals(
                                    Optional.ofNullable(outputFormat).orElse("").trim())) {
                        // Format hat sich geändert. Unbedingt als String einlesen!
                        eavMap.put(ffd.getName(), new ExcelAnnotationValue(String.class, ffd.getName(), "#" + ffd.getName().toUpperCase(), null, null));
                    }
                });

        // Standard and free field columns are appended, in TreeMap key order, after whatever the
        // caller passed in.
        excelAnnotationValueList.addAll(eavMap.values());

        return excelAnnotationValueList;
    }

    @Override
    protected List<BewColValue> setPojoValues(Row row, Map<Integer, ExcelAnnotationValue> columnMap) throws ExcelImportException {
        // One BewColValue is made per non-empty free field, so a row whose free fields are all
        // empty yields an empty list.
        List<BewColValue> result = new ArrayList<>();
        try {
            // These defaults hold when the sheet lacks the matching column: the reader's
            // buchungskreis number, and empty nummer and lfdnr.
            String bk = buckr.getBuckr();
            String nummer = "";
            String lfdnr = "";
            /*
            Lies zuerst die allgemeinen Daten
            */
            for (Map.Entry<Integer, ExcelAnnotationValue> entry : columnMap.entrySet()) {
                // Standard columns are matched by caption, ignoring case; a present but missing
                // cell sets the value to null.
                if (entry.getValue().getCaption().equalsIgnoreCase("buckr")) {
                    bk = getCellValue(row.getCell(entry.getKey()), entry.getValue());
                } else if (entry.getValue().getCaption().equalsIgnoreCase("nummer")) {
                    nummer = getCellValue(row.getCell(entry.getKey()), entry.getValue());
                } else if (entry.getValue().getCaption().equalsIgnoreCase("lfdnr")) {
                    lfdnr = getCellValue(row.getCell(entry.getKey()), entry.getValue());
                }
            }

            // This second pass must follow the first, because every value built here copies bk,
            // nummer and lfdnr.
            for (Map.Entry<Integer, ExcelAnnotationValue> entry : columnMap.entrySet()) {
                if (entry.getValue().getCaption().startsWith("#")) {
                    // Freifeld wraps the definition from ffdMap together with the current rubrik;
                    // its isEmpty decides whether the cell produces a value at all.
                    Freifeld ff = new Freifeld(ffdMap.get(entry.getValue().getFieldName()), rubrik);
                    ff.setValue(getCellValue(row.getCell(entry.getKey()), entry.getValue()));
                    if (!ff.isEmpty()) {
                        BewColValue bcv = new BewColValue();
                        bcv.setMandant(buckr.getMandant());
                        bcv.setBuckr(bk);
                        bcv.setNummer(nummer);
                        // A blank lfdnr leaves the field unset; a non-numeric one makes
                        // Long.valueOf throw, which ends in an ExcelImportException for the row.
                        if (lfdnr != null && !lfdnr.isBlank())
                            bcv.setLfdnr(Long.valueOf(lfdnr));
                        bcv.setRubrik(rubrik.getRubrik());
                        bcv.setName(entry.getValue().getFieldName());
                        bcv.setValue(ff.getCompareValue());

                        result.add(bcv);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            // Any failure is reported with the rubrik name and the row.
            throw new ExcelImportException(rubrik.getRubrik(), row, e);
        }
    }

    /**
     * Turns a cell into text using the column's output format: dates go through SimpleDateFormat,
     * and numbers through DecimalFormat with German symbols, so 1234.5 with pattern #,##0.00
     * becomes 1.234,50. A missing cell or a null value gives null; other values use toString.
     */
    private String getCellValue(Cell cell, ExcelAnnotationValue eav) throws ExcelImportException {
        if (cell != null) {
            Object cellValue = ExcelUtils.getCellValue(cell, eav);
            if (cellValue instanceof Date) {
                return new SimpleDateFormat(eav.getOutputFormatString()).format(cellValue);
            } else if (cellValue instanceof BigDecimal) {
                return new DecimalFormat(eav.getOutputFormatString(), DecimalFormatSymbols.getInstance(Locale.GERMANY)).format(cellValue);
            } else if (cellValue != null) {
                return cellValue.toString();
            }
        }
        return null;
    }
}
