/*
 * Writes one imported location row per call, routed to the level the row names. Standort 1 and
 * Standort 2 rows are copied into new objects that carry only their key and name fields, while a
 * Standort 3 row is written as it stands. Each level uses the same mode logic. INSERT saves
 * directly. Every other mode looks up the stored location by its full key in the job's
 * Buchungskreis and takes over its id and Fremdschluessel. INSUPD then always saves. UPDATE and
 * DELETE need a stored location and otherwise raise a ServiceException that names the key path.
 */
package de.ixnovo.Kai.server.batch.standorte;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.Optional;

/**
 * Writes imported locations by mode. As the export writes them, a row without Standort 2 is a
 * Standort 1, a row without Standort 3 a Standort 2, any other row a Standort 3.
 */
public class StandortWriter extends PojoWriter<Standort3> {

    public StandortWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    public void writeItem(Standort3 value) throws Exception {
        // Standort 2 is checked first, so a row with Standort 1 "A", an empty Standort 2 and
        // Standort 3 "X" is treated as Standort 1 "A", and "X" is ignored. Null and
        // whitespace-only count as blank.
        if (Optional.ofNullable(value.getStandort2()).orElse("").isBlank()) {
            writeStandort1(value);
        } else if (Optional.ofNullable(value.getStandort3()).orElse("").isBlank()) {
            writeStandort2(value);
        } else {
            writeStandort3(value);
        }
    }

    /**
     * Only Mandant, Buckr, code and Bezeichnung are copied into the new Standort1.
     */
    private void writeStandort1(Standort3 value) throws Exception {
        Standort1 s1 = new Standort1();
        s1.setMandant(value.getMandant());
        s1.setBuckr(value.getBuckr());
        s1.setStandort1(value.getStandort1());
        s1.setBezeichnung(value.getBezeichnung());
        if (mode == ImportMode.INSERT) {
            serviceProvider.getStandortService().saveStandort1(user, s1);
        } else {
            // The stored id makes UPDATE and INSUPD overwrite the existing location.
            Standort1 origValue = serviceProvider.getStandortService().getStandort1(user, buckr, s1.getStandort1());
            // Resets the id to null when nothing is stored, so an insert follows under INSUPD.
            s1.setId(origValue != null ? origValue.getId() : null);
            // Keeps the stored foreign key, which the newly built object would otherwise lack.
            if (origValue != null)
                s1.setFremdschluessel(origValue.getFremdschluessel());
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getStandortService().saveStandort1(user, s1);
            } else {
                // Past this check a stored location exists; modes other than UPDATE and DELETE
                // then write nothing.
                if (s1.getId() == null)
                    throw new ServiceException("Standort " + s1.getStandort1() + " nicht vorhanden.");
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getStandortService().saveStandort1(user, s1);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getStandortService().deleteStandort1(user, s1, true);
                }
            }
        }
    }

    /**
     * Copies both parent keys, because the level-2 location is looked up by Standort 1 and
     * Standort 2 together.
     */
    private void writeStandort2(Standort3 value) throws Exception {
        Standort2 s2 = new Standort2();
        s2.setMandant(value.getMandant());
        s2.setBuckr(value.getBuckr());
        s2.setStandort1(value.getStandort1());
        s2.setStandort2(value.getStandort2());
        s2.setBezeichnung(value.getBezeichnung());
        if (mode == ImportMode.INSERT) {
            serviceProvider.getStandortService().saveStandort2(user, s2);
        } else {
            // The stored id makes UPDATE and INSUPD overwrite the existing location.
            Standort2 origValue = serviceProvider.getStandortService().getStandort2(user, buckr, s2.getStandort1(), s2.getStandort2());
            // Resets the id to null when nothing is stored, so an insert follows under INSUPD.
            s2.setId(origValue != null ? origValue.getId() : null);
            // Keeps the stored foreign key, which the newly built object would otherwise lack.
            if (origValue != null)
                s2.setFremdschluessel(origValue.getFremdschluessel());
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getStandortService().saveStandort2(user, s2);
            } else {
                // UPDATE and DELETE of a missing location fail with both keys in the message.
                if (s2.getId() == null)
                    throw new ServiceException("Standort " + s2.getStandort1() + "/" + s2.getStandort2() + " nicht vorhanden.");
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getStandortService().saveStandort2(user, s2);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getStandortService().deleteStandort2(user, s2, true);
                }
            }
        }
    }

    /**
     * The row itself is saved here, so all of its columns are written.
     */
    private void writeStandort3(Standort3 value) throws Exception {
        if (mode == ImportMode.INSERT) {
            serviceProvider.getStandortService().saveStandort3(user, value);
        } else {
            // The stored id makes UPDATE and INSUPD overwrite the existing location.
            Standort3 origValue = serviceProvider.getStandortService().getStandort3(user, buckr, value.getStandort1(), value.getStandort2(), value.getStandort3());
            // Resets the id to null when nothing is stored, so no id from the row survives.
            value.setId(origValue != null ? origValue.getId() : null);
            // The stored foreign key replaces any value the row carries.
            if (origValue != null)
                value.setFremdschluessel(origValue.getFremdschluessel());
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getStandortService().saveStandort3(user, value);
            } else {
                // UPDATE and DELETE of a missing location fail with all three keys in the message.
                if (value.getId() == null)
                    throw new ServiceException("Standort " + value.getStandort1() + "/" + value.getStandort2() + "/" + value.getStandort3() + " nicht vorhanden.");
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getStandortService().saveStandort3(user, value);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getStandortService().deleteStandort3(user, value);
                }
            }
        }
    }
}
