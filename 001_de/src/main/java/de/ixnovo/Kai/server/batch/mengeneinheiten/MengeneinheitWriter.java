/*
 * Applies one imported unit of measure per call according to the import mode. INSERT saves the row
 * as it is; every other mode first looks up the stored unit by its code in the job's
 * Buchungskreis. INSUPD then saves whether or not a match was found, while UPDATE and DELETE need
 * a stored unit and raise a ServiceException otherwise.
 */
package de.ixnovo.Kai.server.batch.mengeneinheiten;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

/**
 * Writes imported units of measure by mode, keyed by the unit within the Buchungskreis.
 */
public class MengeneinheitWriter extends PojoWriter<MengenEinheit> {

    public MengeneinheitWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    public void writeItem(MengenEinheit value) throws Exception {
        if (mode == ImportMode.INSERT) {
            serviceProvider.getMengenEinheitService().saveMengenEinheit(user, value);
        } else {
            // The stored id makes UPDATE and INSUPD overwrite the existing unit.
            MengenEinheit origValue = serviceProvider.getMengenEinheitService().getMengeneinheit(user, buckr, value.getEinheit());
            // Resets the id to null when no unit is stored, so an id taken from the import row
            // never reaches the save.
            value.setId(origValue != null ? origValue.getId() : null);
            // Without a stored unit, INSUPD inserts; with one, it overwrites.
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getMengenEinheitService().saveMengenEinheit(user, value);
            } else {
                // Past this check a stored unit exists; modes other than UPDATE and DELETE then do
                // nothing.
                if (value.getId() == null)
                    throw new ServiceException("Mengeneinheit " + value.getEinheit() + " nicht vorhanden.");
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getMengenEinheitService().saveMengenEinheit(user, value);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getMengenEinheitService().deleteMengenEinheit(user, value);
                }
            }
        }
    }
}
