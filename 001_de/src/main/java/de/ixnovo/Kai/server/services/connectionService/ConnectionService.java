package de.ixnovo.Kai.server.services.connectionService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

/**
 * Service for the connections (Verbindungen) to accounting systems, each of which belongs to a
 * Buchungskreis.
 */
public interface ConnectionService {

    /**
     * Looks up by id, unlike getConnection, which looks up by Buchungskreis and name.
     */
    Connection getConnectionById(User user, Long id) throws ServiceException;

    /**
     * Connection of the Buchungskreis with the given name (or the Mandant-wide one of BUCKR "0000").
     */
    Connection getConnection(User user, Buchungskreis buckr, String name) throws ServiceException;

    List<Connection> getAllConnections(User user, Buchungskreis buckr, boolean extended) throws ServiceException;

    Connection saveConnection(User user, Connection connection) throws ServiceException;

    Boolean deleteConnection(User user, Connection connection) throws ServiceException;

    /**
     * Counts only the connections of the given Buchungskreis.
     */
    Integer getConnectionCount(User user, Buchungskreis buckr) throws ServiceException;
}
