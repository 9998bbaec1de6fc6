/*
 * Saves the rows produced by BewegungExcelReader, where each chunk item is one row's list of
 * BewColValue. For every row, write formats the inventory number with the buchungskreis's
 * formatter and applies the import mode to lfdnr. It then groups all values of the chunk by rubrik
 * and saves each group with one saveBewegungen call. Failures are reported as ExcelImportException
 * carrying the rubrik and the affected values.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Bewegung;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.support.AbstractItemStreamItemWriter;

/**
 * Schreibt die eingelesenen Bewegungen je Rubrik
 */
public class BewegungPojoWriter extends AbstractItemStreamItemWriter<List<BewColValue>> {

    protected final ServiceProvider serviceProvider;
    protected final User user;
    protected final Buchungskreis buckr;
    /**
     * Selects how lfdnr is handled in write: INSERT, INSUPD and UPDATE each have their own rules,
     * and any other mode leaves lfdnr as read.
     */
    protected final ImportMode mode;

    public BewegungPojoWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) throws ServiceException {
        setName(name);
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.mode = mode;
    }

    @Override
    public void write(Chunk<? extends List<BewColValue>> chunk) throws Exception {
        // Gruppiere alle BewColValues pro Rubrik
        Map<String, List<BewColValue>> bcvMap = new TreeMap<>();
        // The first entry of each row serves as the template for mandant, buckr, rubrik, nummer
        // and lfdnr; getFirst runs before the try, so an empty list throws unwrapped.
        for(List<BewColValue> value: chunk.getItems()) {
            BewColValue bcvTemplate = value.getFirst();
            try {
                // Formatiere die Invnummer
                Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, bcvTemplate.getMandant(), bcvTemplate.getBuckr());
                IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getFormatterByClassName(buckr.getInvnumformatclass());
                value.forEach(bcv -> bcv.setNummer(formatter.formatOutput(bcv.getNummer())));

                if (mode == ImportMode.INSERT) {
                    // In INSERT mode, values whose lfdnr is nonzero and below Const.BASE_TEMPID are dropped.
                    // If that removes them all, the row adds nothing and only creates an empty
                    // rubrik entry, which is skipped when saving.
                    value.removeIf(v -> v.getLfdnr() != null && v.getLfdnr() != 0 && v.getLfdnr() < Const.BASE_TEMPID);
                    // The template keeps its lfdnr even if it was removed from the list; when that
                    // lfdnr is null, 0, or at least Const.BASE_TEMPID, every remaining value gets
                    // Const.BASE_TEMPID.
                    if (bcvTemplate.getLfdnr() == null || bcvTemplate.getLfdnr() == 0 || bcvTemplate.getLfdnr() >= Const.BASE_TEMPID) {
                        value.forEach(bcv -> bcv.setLfdnr(Const.BASE_TEMPID));
                    }
                } else if (mode == ImportMode.INSUPD) {
                    // Without an lfdnr the row is written under Const.BASE_TEMPID; with one, the
                    // movement must already exist, or the row fails.
                    if (bcvTemplate.getLfdnr() == null || bcvTemplate.getLfdnr() == 0) {
                        value.forEach(bcv -> bcv.setLfdnr(Const.BASE_TEMPID));
                    } else {
                        Bewegung bewegung = serviceProvider.getInventarService().getBewegung(user, bcvTemplate.getMandant(), bcvTemplate.getBuckr(),
                                bcvTemplate.getRubrik(), bcvTemplate.getNummer(), bcvTemplate.getLfdnr());
                        if (bewegung == null) {
                            throw new ExcelImportException(bcvTemplate.getRubrik(), value,
                                    new ServiceException("Bewegung " + bcvTemplate.getNummer() + "-"  + bcvTemplate.getRubrik() + "-" + bcvTemplate.getLfdnr() + " nicht vorhanden."));
                        }
                    }
                } else if (mode == ImportMode.UPDATE) {
                    // UPDATE requires a non-zero lfdnr and an existing movement; otherwise the row
                    // fails with an ExcelImportException.
                    if (bcvTemplate.getLfdnr() == null || bcvTemplate.getLfdnr() == 0) {
                        throw new ExcelImportException(bcvTemplate.getRubrik(), value, new ServiceException("Laufende Nummer (LfdNr) erforderlich."));
                    } else {
                        Bewegung bewegung = serviceProvider.getInventarService().getBewegung(user, bcvTemplate.getMandant(), bcvTemplate.getBuckr(),
                                bcvTemplate.getRubrik(), bcvTemplate.getNummer(), bcvTemplate.getLfdnr());
                        if (bewegung == null) {
                            throw new ExcelImportException(bcvTemplate.getRubrik(), value,
                                    new ServiceException("Bewegung " + bcvTemplate.getNummer() + "-"  + bcvTemplate.getRubrik() + "-" + bcvTemplate.getLfdnr() + " nicht vorhanden."));
                        }
                    }
                }
            } catch (ExcelImportException e) {
                // Errors that are already ExcelImportException pass through; all others are
                // wrapped with the row's rubrik and values.
                throw e;
            } catch (Exception e) {
                throw new ExcelImportException(bcvTemplate.getRubrik(), value, e);
            }
            // Rows are grouped by the template's rubrik in a TreeMap, so the groups are saved in
            // rubrik name order.
            List<BewColValue> bcvList = bcvMap.get(bcvTemplate.getRubrik());
            if (bcvList == null) {
                bcvMap.put(bcvTemplate.getRubrik(), bcvList = new ArrayList<>());
            }
            bcvList.addAll(value);
        }

        // Speichere die Bewegungen je Rubrik
        for (List<BewColValue> bcvList: bcvMap.values()) {
            // Empty groups are skipped. A save failure is reported with the group's first value,
            // and groups saved earlier in this loop are not undone here.
            if (!bcvList.isEmpty()) {
                try {
                    serviceProvider.getInventarService().saveBewegungen(user, bcvList);
                } catch (Exception e) {
                    throw new ExcelImportException(bcvList.getFirst().getRubrik(), bcvList.getFirst(), e);
                }
            }
        }
    }
}
