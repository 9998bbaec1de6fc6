/*
 * Saves imported label positions through the label service in every ImportMode except DELETE,
 * where the row is passed over.
 */
package de.ixnovo.Kai.server.batch.etiketten;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

public class EtikettenPositionWriter extends PojoWriter<EtikettenPosition> {

    public EtikettenPositionWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    public void writeItem(EtikettenPosition value) throws Exception {
        // Unlike the type and layout writers, this looks up no stored record, so the value is
        // saved with whatever id it already carries.
        if (mode != ImportMode.DELETE) {
            serviceProvider.getEtikettenService().saveEtikettenPosition(user, value);
        }
    }
}
