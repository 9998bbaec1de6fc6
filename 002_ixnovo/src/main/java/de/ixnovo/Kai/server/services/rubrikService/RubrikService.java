/*
 * Contract for reading Rubrik records, either one by id or all of a Buchungskreis, with the user
 * passed along and failures reported as ServiceException.
 */
package de.ixnovo.Kai.server.services.rubrikService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

public interface RubrikService {
    Rubrik getRubrikById(User user, Long id) throws ServiceException;

    List<Rubrik> getAllRubriken(User user, Buchungskreis buckr, boolean extended) throws ServiceException;
}
