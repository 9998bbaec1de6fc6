/*
 * Writes one imported pattern per call on a clone of the item. REORG hands the clone to the
 * inventory service's reorg. INSERT, INSUPD and UPDATE set the Mandant from the job's
 * Buchungskreis, check the number, merge in a stored pattern when one exists, rebuild the
 * free-field XML and save through saveMuster. The free fields come from the stored pattern when
 * there is one, otherwise from the field definitions of the pattern's main and sub type. The
 * setMaBu override leaves a Buchungskreis that the row already carries in place.
 */
package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.spring.PojoHelper;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Writes imported patterns (Muster) in REORG, INSERT, INSUPD or UPDATE mode; any other mode is
 * rejected per item. Pattern numbers must lie in the template range.
 */
public class MusterPojoWriter extends PojoWriter<Inventar> {

    public MusterPojoWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    protected void setMaBu(MaBu value) {
        // The file carries a Buchungskreis only for "0000"; otherwise the job's one is used.
        if (value.getBuckr() == null) {
            super.setMaBu(value);
        }
    }

    @Override
    public void writeItem(Inventar musterx) throws Exception {
        // Works on a clone so the item the reader handed in stays unchanged.
        Inventar muster = PojoHelper.createPojoClone(musterx);

        // REORG skips the Mandant assignment and the number checks below.
        if (mode == ImportMode.REORG) {
            serviceProvider.getInventarService().reorgInventar(user, muster);
        } else if (mode == ImportMode.INSERT
                || mode == ImportMode.INSUPD
                || mode == ImportMode.UPDATE) {
            // The Mandant always comes from the job's Buchungskreis, whatever the file holds.
            muster.setMandant(buckr.getMandant());
            // A null number and a number of only whitespace are both rejected.
            if (Optional.ofNullable(muster.getNummer()).orElse("").isBlank())
                throw new ServiceException("Musternummer erforderlich.");
            if (!Methods.isInTemplateRange(muster.getNummer()))
                throw new ServiceException("Nummer " + muster.getNummer() + " liegt nicht im Musterbereich.");

            Inventar oldMuster = null;
            // INSERT never looks up a stored pattern, so it always builds its free fields from the
            // definitions. INSUPD without a match continues as an insert.
            if (mode != ImportMode.INSERT) {
                oldMuster = serviceProvider.getInventarService().getInventar(user, muster.getMandant(), muster.getBuckr(), muster.getNummer());
                if (mode == ImportMode.UPDATE && oldMuster == null)
                    throw new ServiceException("Muster " + muster.getNummer() + " nicht vorhanden.");
            }

            Map<String, Freifeld> ffMap;
            if (oldMuster != null) {
                // The stored id makes the save overwrite the existing pattern rather than add one.
                muster.setId(oldMuster.getId());
                // Null means "not in the import file", so the stored value is kept.
                if (muster.getHaupttyp() == null)
                    muster.setHaupttyp(oldMuster.getHaupttyp());
                if (muster.getUntertyp() == null)
                    muster.setUntertyp(oldMuster.getUntertyp());
                if (muster.getBez() == null)
                    muster.setBez(oldMuster.getBez());
                if (muster.getBeschreib() == null)
                    muster.setBeschreib(oldMuster.getBeschreib());
                if (muster.getEinheit() == null)
                    muster.setEinheit(oldMuster.getEinheit());
                // The photo flag is always taken from the stored pattern; the imported value is
                // ignored on update.
                muster.setWithfoto(oldMuster.getWithfoto());
                // Keyed by field name in a TreeMap, so a duplicate name keeps its first field and
                // the XML is rebuilt in name order.
                ffMap = serviceProvider.getInventarService().getFreifelder(user, oldMuster, false, false)
                        .stream()
                        .collect(Collectors.toMap(k -> k.getName(), v -> v, (k1, k2) -> k1, TreeMap::new));
            } else {
                // Main and sub type are those of the import row, because no stored pattern exists
                // to supply them.
                ffMap = serviceProvider.getFreifeldDefService().getFreifeldList(user, muster.getMandant(), muster.getBuckr(), muster.getHaupttyp(), muster.getUntertyp(), null)
                        .stream()
                        .collect(Collectors.toMap(k -> k.getName(), v -> v, (k1, k2) -> k1, TreeMap::new));
            }

            // Only fields named in the imported data are overwritten.
            String xmlString = B2Utils.decompress(muster.getFreeitemsdata());
            // Only names already in ffMap are looked up in the imported XML. Example: stored A=1
            // and B=2, import B=5 and C=9, so the result is A=1 and B=5, and C is dropped.
            for (var e : ffMap.entrySet()) {
                String ffValue = Freifeld.extractDataFromXmlString(e.getKey(), xmlString);
                if (ffValue != null)
                    e.getValue().setValue(ffValue);
            }
            // Replaces the imported free-field data with the merged set.
            muster.setFreeitemsdata(Freifeld.toXMLString(ffMap.values()));
            muster.setHistorycomment("Import");
            serviceProvider.getInventarService().saveMuster(user, muster, null);
        } else {
            // DELETE and every other mode end here for each item.
            throw new ServiceException("Modus " + mode.name() + " wird nicht unterst\u00fctzt.");
        }
    }
}
