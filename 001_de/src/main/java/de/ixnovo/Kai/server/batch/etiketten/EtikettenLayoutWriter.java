/*
 * Writes imported label layouts through the label service according to the job's ImportMode.
 * INSERT saves the value at once. Every other mode first looks up the stored layout by buckr,
 * etityp and etilay and copies its id onto the incoming value, so a save can update that record.
 * INSUPD then saves whether or not a match was found, while the remaining modes need a match.
 */
package de.ixnovo.Kai.server.batch.etiketten;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.ArrayList;

public class EtikettenLayoutWriter extends PojoWriter<EtikettenLayout> {

    public EtikettenLayoutWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    public void writeItem(EtikettenLayout value) throws Exception {
        if (mode == ImportMode.INSERT) {
            serviceProvider.getEtikettenService().saveEtikettenLayout(user, value, new ArrayList<>());
        } else {
            // The lookup uses the writer's buckr, not a value from the row, so all rows of one job
            // are matched within the same buckr.
            EtikettenLayout origValue = serviceProvider.getEtikettenService().getEtikettenLayout(user, buckr, value.getEtityp(), value.getEtilay());
            // When there is no match the id is set to null, so an id read from the import file
            // never survives a failed lookup.
            value.setId(origValue != null ? origValue.getId() : null);
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getEtikettenService().saveEtikettenLayout(user, value, new ArrayList<>());
            } else {
                // A null id here means no stored layout exists, and the exception rejects the row,
                // naming it as etityp/etilay.
                if (value.getId() == null)
                    throw new ServiceException("Etikettenlayout " + value.getEtityp() + "/" + value.getEtilay() + " nicht vorhanden.");
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getEtikettenService().saveEtikettenLayout(user, value, new ArrayList<>());
                }
            }
        }
    }
}
