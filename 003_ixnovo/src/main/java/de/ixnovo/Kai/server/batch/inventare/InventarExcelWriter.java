/*
 * Writes Inventar items to an Excel sheet. The columns are the base columns, minus mandant and
 * withfoto (and minus buckr unless the Buchungskreis is "0000"), plus one "#" column per
 * free-field definition whose rubrik was requested. open loads the requested rubriken and a
 * FormelFunctions instance. For each item, prepareRow builds the item's free-field map and its
 * list of visible rubriken, and createCellValue reads that per-item state for every column.
 * prepareRow must therefore run before the cells of the same item are created. close drops all of
 * this state.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;

public class InventarExcelWriter extends ExcelWriter<Inventar> {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    /**
     * A fixed-size list view over the array given to the constructor.
     */
    private final List<String> rubriken;
    /**
     * Set in open to the rubriken matching the requested names, and reused for every row.
     */
    private List<Rubrik> rubrikList;
    /**
     * Created in open. prepareRow sets the current item on it before evaluating rubrik visibility.
     */
    private FormelFunctions formelFunctions;
    /**
     * Per-row state: the current item's free fields, keyed by name.
     */
    private Map<String, Freifeld> ffMap;
    /**
     * Per-row state: the names of the rubriken whose visibility condition holds for the current
     * item.
     */
    private List<String> rubrikVisibleList;

    public InventarExcelWriter(String name, String sheetName, ServiceProvider serviceProvider, User user, Buchungskreis buckr, String[] rubriken, String tempFileName) {
        super(name, sheetName, Inventar.class, tempFileName);
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.rubriken = Arrays.asList(rubriken);
    }

    @Override
    protected void updateColumnList(Collection<ExcelAnnotationValue> excelAnnotationValueList) throws Exception {
        // For example, a Buchungskreis "0100" loses the buckr column, while "0000" keeps it.
        // mandant and withfoto are always dropped.
        excelAnnotationValueList.removeIf(eav -> {
            // Folgende Spalten entfernen
            if (eav.getFieldName().equals("mandant") || eav.getFieldName().equals("withfoto")) {
                return true;
            }
            // modulabhängige Spalten entfernen
            return (!buckr.getBuckr().equals("0000") && eav.getFieldName().equals("buckr"));
        });
        // A TreeMap keyed by name makes the free-field columns appear in name order. Duplicate
        // names keep the first definition.
        Map<String, FreifeldDef> ffdList = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true).stream().collect(Collectors.toMap(k -> k.getName(), v -> v, (k1, k2) -> k1, TreeMap::new));
        ffdList.values().stream().forEach(ffd -> {
            if (rubriken.contains(ffd.getRubrik())) {
                excelAnnotationValueList.add(new ExcelAnnotationValue(
                        ffd.getDatatyp().equals("Zahlen") ? BigDecimal.class : ffd.getDatatyp().equals("Datum") ? Date.class : String.class,
                        ffd.getName(), "#" + ffd.getName().toUpperCase(),
                        de.ixnovo.Kai.Methods.freifeldDef2ColumnFormatString(ffd),
                        null
                ));
            }
        });
    }

    @Override
    protected void prepareRow(Inventar value) throws Exception {
        // mandant is taken from the Buchungskreis before the item is converted for the formula
        // context.
        value.setMandant(buckr.getMandant());
        // Visibility formulas are evaluated against this item, so this must be set before the
        // rubrik loop below.
        formelFunctions.setInv(PojoConverter.convertToDataGroup(value, DtaInv.class));
        // Rebuilt for every item. With duplicate names, the first free field wins.
        ffMap = serviceProvider.getInventarService().getFreifelder(user, value).stream().collect(Collectors.toMap(k -> k.getName(), v -> v, (k1, k2) -> k1, TreeMap::new));
        // Freifelder nach Namen in einer Map ablegen
        Map<String, FreeItem> freeItems = new TreeMap<>();
        for (Freifeld ff: ffMap.values()) {
            FreeItem fi = new FreeItem(ff);
            fi.setStringValue(ff.getStringValue());
            freeItems.put(ff.getName(), fi);
        }
        // A rubrik counts as visible when its fsichtbar is null or blank, or when
        // isRubrikSichtbar2 evaluates it as true with this item's free items. Only rubriken in
        // rubrikList are considered.
        rubrikVisibleList = new ArrayList<>();
        for (Rubrik rubrik: rubrikList) {
            if (Optional.ofNullable(rubrik.getFsichtbar()).orElse("").trim().isEmpty() || (de.ixnovo.Kai.Methods.isRubrikSichtbar2(formelFunctions, PojoConverter.convertToDataGroup(rubrik, DtaRubrik.class), freeItems))) {
                rubrikVisibleList.add(rubrik.getRubrik());
            }
        }
    }

    @Override
    protected Object createCellValue(Inventar value, ExcelAnnotationValue eav) throws Exception {
        Object pojoCellValue = null;
        if (eav.getCaption().startsWith("#")) {
            // Freifeld-Spalte
            Freifeld ff = ffMap.get(eav.getFieldName());
            // If the item has no such free field, or its rubrik is hidden, the cell value stays
            // null.
            if (ff != null && rubrikVisibleList.contains(ff.getRubrik())) {
                if (eav.getType() == BigDecimal.class) {
                    if (ff.getStringValue() != null && !ff.getStringValue().isEmpty()) {
                        // Der Freifeldwert liegt als String mit Dezimalkomma vor (1.345,67).
                        // BigDecimal kommt damit jedoch nicht klar, daher Trennzeichen "." entfernen und ",", "." ersetzen.
                        String ss = ff.getStringValue().replaceAll("\\.", "").replaceAll(",", ".");
                        // A string that is still not a valid number after the replacement throws
                        // NumberFormatException.
                        pojoCellValue = new BigDecimal(ss);
                    } else {
                        // An empty or missing numeric value becomes 0 rather than null.
                        pojoCellValue = BigDecimal.ZERO;
                    }
                } else if (eav.getType() == Date.class) {
                    if (ff.getStringValue() != null && !ff.getStringValue().isEmpty()) {
                        // Without an output format the raw string is written. Otherwise it is
                        // parsed with that pattern, and a mismatch throws ParseException.
                        if (eav.getOutputFormatString() == null)
                            pojoCellValue = ff.getStringValue();
                        else
                            pojoCellValue = new SimpleDateFormat(eav.getOutputFormatString()).parse(ff.getStringValue());
                    } else {
                        pojoCellValue = null;
                    }
                } else {
                    pojoCellValue = ff.getStringValue();
                }
            }
        } else {
            // normale Spalte
            Object originPojoCellValue = eav.getGetterMethod().invoke(value);
            pojoCellValue = originPojoCellValue;

            if (eav.getConverter() != null) {
                pojoCellValue = eav.getConverter().convert2Excel(pojoCellValue);
            }
        }
        return pojoCellValue;
    }

    @Override
    public void open(ExecutionContext executionContext) throws ItemStreamException {
        try {
            // The rubriken are loaded once per open, not per row, and filtered to the requested
            // names.
            rubrikList = serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream().filter(r -> this.rubriken == null || this.rubriken.contains(r.getRubrik())).toList();
            formelFunctions = new FormelFunctions(serviceProvider, user, buckr);

            // The rubriken and FormelFunctions are set up before super.open, so they exist before
            // any row is prepared.
            super.open(executionContext);
        } catch (ServiceException e) {
            // ServiceException is wrapped because open may only throw ItemStreamException.
            throw new ItemStreamException(e);
        }
    }

    @Override
    public void close() throws ItemStreamException {
        try {
            super.close();
        } finally {
            // The finally block releases the cached state even when super.close throws.
            rubrikList = null; // Referenzen freigeben
            formelFunctions = null;
            ffMap = null;
            rubrikVisibleList = null;
        }
    }
}
