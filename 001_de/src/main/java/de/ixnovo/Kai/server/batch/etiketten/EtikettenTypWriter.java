/*
 * Writes imported label types according to the ImportMode and, unlike the layout writer, also
 * handles DELETE. INSERT saves at once. Every other mode first resolves the stored type by buckr
 * and etityp and copies its id, or null, onto the value before saving or deleting.
 */
package de.ixnovo.Kai.server.batch.etiketten;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

public class EtikettenTypWriter extends PojoWriter<EtikettenTyp> {

    public EtikettenTypWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    public void writeItem(EtikettenTyp value) throws Exception {
        if (mode == ImportMode.INSERT) {
            serviceProvider.getEtikettenService().saveEtikettenTyp(user, value);
        } else {
            // The lookup is scoped to the job's buckr, so the same etityp in another buckr is
            // never matched.
            EtikettenTyp origValue = serviceProvider.getEtikettenService().getEtikettenTyp(user, buckr, value.getEtityp());
            value.setId(origValue != null ? origValue.getId() : null);
            if (mode == ImportMode.INSUPD) {
                serviceProvider.getEtikettenService().saveEtikettenTyp(user, value);
            } else {
                // UPDATE and DELETE both need a stored type; without one the row fails with an
                // exception naming its etityp.
                if (value.getId() == null)
                    throw new ServiceException("Etikettentyp " + value.getEtityp() + " nicht vorhanden.");
                if (mode == ImportMode.UPDATE) {
                    serviceProvider.getEtikettenService().saveEtikettenTyp(user, value);
                } else if (mode == ImportMode.DELETE) {
                    serviceProvider.getEtikettenService().deleteEtikettenTyp(user, value, true);
                }
            }
        }
    }
}
