/*
 * Declares listing, deletion, upload from an input stream and download into an output stream for
 * the maintenance package files of a Mandant, each call made on behalf of a user.
 */
package de.ixnovo.Kai.server.services.wartungspaketService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Service for the maintenance packages (Wartungspakete) of a Mandant in the dump directory.
 */
public interface WartungspaketService {

    List<Wartungspaket> getAllWartungspakete(User user, Mandant mandant) throws ServiceException;

    Boolean deleteWartungspaket(User user, Wartungspaket wartungspaket) throws ServiceException;

    Wartungspaket uploadWartungspaket(User user, Mandant mandant, String filename, InputStream is) throws ServiceException;

    void streamWartungspaket(User user, Wartungspaket wartungspaket, OutputStream out) throws ServiceException;
}
