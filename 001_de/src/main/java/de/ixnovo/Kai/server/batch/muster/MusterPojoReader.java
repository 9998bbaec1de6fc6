/*
 * Reads patterns through InventarPojoReader, with the given search criteria switched to search
 * type M before they are passed up, so ordering and paging stay those of the inventory reader.
 */
package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.inventare.InventarPojoReader;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SuchArt;

import java.util.List;

/**
 * Reader of the patterns (Muster): the inventories found with search type M.
 */
public class MusterPojoReader extends InventarPojoReader {

    public MusterPojoReader(String name,
                            ServiceProvider serviceProvider,
                            User user,
                            Buchungskreis buckr,
                            Suchkriterium suchkriterium,
                            List<String> order
    ) {
        super(name, serviceProvider, user, buckr, musterSuche(suchkriterium), order);
    }

    /**
     * Static, because it runs inside the super(...) argument list, where no instance method may be
     * called. It changes the caller's Suchkriterium in place and returns that same object.
     */
    private static Suchkriterium musterSuche(Suchkriterium suchkriterium) {
        suchkriterium.setSuchart(SuchArt.M);
        return suchkriterium;
    }
}
