/*
 * Extends the Word document helper with a lookup of all Rubriken for the user and Buchungskreis
 * given at construction.
 */
package de.ixnovo.Kai.client.berichtsDokumente;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.List;

public class DocFunctions extends de.ixnovo.Office.word.DocFunctions {

    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;

    public DocFunctions(ServiceProvider serviceProvider, User user, Buchungskreis buckr) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
    }

    /**
     * Asks the Rubrik service from the ServiceProvider on every call, so nothing is cached here; a
     * ServiceException passes straight through.
     */
    public List<Rubrik> getRubriken() throws ServiceException {
        return serviceProvider.getRubrikService().getAllRubriken(user, buckr, true);
    }
}
