/*
 * Applies one imported Rubrik per call by mode. INSERT saves the row unchanged. Every other mode
 * looks up the stored Rubrik by its code in the job's Buchungskreis. INSUPD then always saves.
 * UPDATE and DELETE need a stored Rubrik and otherwise raise a ServiceException.
 */
package de.ixnovo.Kai.server.batch.rubriken;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

/**
 * Writes imported Rubriken by mode, keyed by the Rubrik within the Buchungskreis.
 */
public class RubrikWriter extends PojoWriter<Rubrik> {

    public RubrikWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    public void writeItem(Rubrik value) throws Exception {
        if (mode == ImportMode.INSERT) {
            serviceProvider.getRubrikService().saveRubrik(user, value);
        } else {
            // The stored id makes UPDATE and INSUPD overwrite the existing Rubrik.
            Rubrik origValue = serviceProvider.getRubrikService().getRubrik(user, buckr, value.getRubrik());
            // Resets the id to null when nothing is stored, so an id from the import row is never
            // kept.
            value.setId(origValue != null ? origValue.getId() : null);
            // Without a stored Rubrik, INSUPD inserts; with one, it overwrites.
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getRubrikService().saveRubrik(user, value);
            } else {
                // Past this check a stored Rubrik exists; modes other than UPDATE and DELETE then
                // do nothing.
                if (value.getId() == null)
                    throw new ServiceException("Rubrik " + value.getRubrik() + " nicht vorhanden.");
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getRubrikService().saveRubrik(user, value);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getRubrikService().deleteRubrik(user, value);
                }
            }
        }
    }
}
