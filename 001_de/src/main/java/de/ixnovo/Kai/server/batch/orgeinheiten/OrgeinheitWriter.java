/*
 * Writes one imported organisation-unit row per call. A row with a blank Bereich becomes a new
 * OrgEinheit built from four of its fields; any other row is written as the Bereich it already is.
 * Both paths follow the same mode logic. INSERT saves directly. Every other mode first looks up
 * the stored record in the job's Buchungskreis and takes over its id and Fremdschluessel. After
 * that, INSUPD always saves, while UPDATE and DELETE need a stored record and raise a
 * ServiceException when none is found.
 */
package de.ixnovo.Kai.server.batch.orgeinheiten;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.Optional;

/**
 * Writes imported organisation units by mode. A row without Bereich is an OrgEinheit (as the
 * export writes it), any other row a Bereich of its OrgEinheit.
 */
public class OrgeinheitWriter extends PojoWriter<Bereich> {

    public OrgeinheitWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    public void writeItem(Bereich value) throws Exception {
        // Null and whitespace-only values both count as blank.
        if (Optional.ofNullable(value.getBereich()).orElse("").isBlank()) {
            writeOrgEinheit(value);
        } else {
            writeBereich(value);
        }
    }

    /**
     * Only Mandant, Buckr, code and Bezeichnung are copied; other columns of the row do not reach
     * the OrgEinheit.
     */
    private void writeOrgEinheit(Bereich value) throws Exception {
        OrgEinheit oe = new OrgEinheit();
        oe.setMandant(value.getMandant());
        oe.setBuckr(value.getBuckr());
        oe.setOrgeinheit(value.getOrgeinheit());
        oe.setBezeichnung(value.getBezeichnung());
        if (mode == ImportMode.INSERT) {
            serviceProvider.getOrgEinheitService().saveOrgeinheit(user, oe);
        } else {
            // The stored id makes UPDATE and INSUPD overwrite the existing OrgEinheit.
            OrgEinheit origValue = serviceProvider.getOrgEinheitService().getOrgeinheit(user, buckr, oe.getOrgeinheit());
            // Resets the id to null when nothing is stored, so no id from the row survives.
            oe.setId(origValue != null ? origValue.getId() : null);
            // Keeps the stored foreign key, which the newly built object would otherwise lack on
            // update.
            if (origValue != null)
                oe.setFremdschluessel(origValue.getFremdschluessel());
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getOrgEinheitService().saveOrgeinheit(user, oe);
            } else {
                // Past this check a stored record exists; modes other than UPDATE and DELETE then
                // write nothing.
                if (oe.getId() == null)
                    throw new ServiceException("Organisationseinheit " + oe.getOrgeinheit() + " nicht vorhanden.");
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getOrgEinheitService().saveOrgeinheit(user, oe);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getOrgEinheitService().deleteOrgeinheit(user, oe, true);
                }
            }
        }
    }

    /**
     * Here the row itself is saved, so every column it carries is written.
     */
    private void writeBereich(Bereich value) throws Exception {
        if (mode == ImportMode.INSERT) {
            serviceProvider.getOrgEinheitService().saveBereich(user, value);
        } else {
            // The stored id makes UPDATE and INSUPD overwrite the existing Bereich.
            Bereich origValue = serviceProvider.getOrgEinheitService().getBereich(user, buckr, value.getOrgeinheit(), value.getBereich());
            // Resets the id to null when nothing is stored, so no id from the row survives.
            value.setId(origValue != null ? origValue.getId() : null);
            // The stored foreign key replaces any value the row carries.
            if (origValue != null)
                value.setFremdschluessel(origValue.getFremdschluessel());
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getOrgEinheitService().saveBereich(user, value);
            } else {
                // UPDATE and DELETE of a Bereich that does not exist fail with both keys in the
                // message.
                if (value.getId() == null)
                    throw new ServiceException("Bereich " + value.getOrgeinheit() + "/" + value.getBereich() + " nicht vorhanden.");
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getOrgEinheitService().saveBereich(user, value);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getOrgEinheitService().deleteBereich(user, value);
                }
            }
        }
    }
}
