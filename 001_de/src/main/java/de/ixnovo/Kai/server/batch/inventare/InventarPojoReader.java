/*
 * Adapts the inventory listing to the batch reader base class by giving PojoReader a factory for
 * InventarIterator rather than an iterator.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoReader;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventarService.InventarIterator;

import java.util.List;

/**
 * Reader des Inventarebestandes.
 */
public class InventarPojoReader extends PojoReader<Inventar> {

    public InventarPojoReader(String name,
                              ServiceProvider serviceProvider,
                              User user,
                              Buchungskreis buckr,
                              Suchkriterium suchkriterium,
                              List<String> order
    ) {
        // Each call of the supplier builds a new InventarIterator over the captured user, buckr,
        // Suchkriterium and order; when it is called is left to PojoReader.
        super(name,
                serviceProvider,
                user,
                buckr,
                () -> new InventarIterator(serviceProvider, user, buckr, suchkriterium, order, 100));
    }
}
