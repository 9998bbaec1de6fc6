package de.ixnovo.Kai.server.services.connectionService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Every write evicts the whole CONNECTION cache, so cached lists, counts and single lookups cannot
 * return stale data after a save or delete.
 */
@Service
@Primary
@CacheConfig(cacheNames = { "CONNECTION" })
public class ConnectionServiceImpl extends AbstractKaiServiceImpl implements ConnectionService {

    /**
     * Hole eine spezielle Connection anhand der ID
     *
     * @param user User als Akteur
     * @param id   ID der Connection
     * @return Connection
     * @throws ServiceException
     */
    @Override
    @Cacheable
    public Connection getConnectionById(User user, Long id) throws ServiceException {
        return getPojoById(id, Connection.class);
    }

    /**
     * Hole eine spezielle Connection anhand der Buchungskreis, MDT und Name
     *
     * @param user   User als Akteur
     * @param buckr  MDT und BuKr
     * @param name   Connectionname
     * @return Connection
     * @throws ServiceException
     */
    @Override
    @Cacheable
    public Connection getConnection(User user, Buchungskreis buckr, String name) throws ServiceException {
        // The probe object carries only the search key fields mandant, buckr and name.
        Connection search = new Connection();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setName(name);
        return getPojoByName(search, "SKEY_MANDANT_BUCKR_CONNECTION");
    }

    /**
     * Hole eine Liste aller Connections
     *
     * @param user  User als Akteur
     * @param buckr Buchungskreis mit MDT und BuKr
     * @return Liste von Connections
     * @throws ServiceException
     */
    @Override
    @Cacheable
    @WebCacheMethod
    public List<Connection> getAllConnections(User user, @WebCacheParam Buchungskreis buckr, boolean extended) throws ServiceException {
        return getAllPojos(buckr, Connection.class, extended);
    }

    /**
     * Persistiere eine Connection
     *
     * @param user       User als Akteur
     * @param connection Connection
     * @return Connection
     * @throws ServiceException
     */
    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Connection saveConnection(User user, Connection connection) throws ServiceException {
        // Working on a clone keeps the caller's object unchanged, both when validation fails and
        // when the insert fills in generated values.
        connection = PojoHelper.createPojoClone(connection);
        validateConnection(connection, ValidateMode.SAVE);

        if (connection.getId() == null) {
            // NEW
            try {
                SQLHelper.insert(getSql(), connection);
            }
            catch (SQLRuntimeException e) {
                // A duplicate key means another connection with the same mandant, buckr and name
                // already exists, and it is reported as a field error on the name. Any other SQL
                // failure is rethrown as it is.
                if (getSql().isDuplicateKey(e)) {
                    throw new ServiceValidationException("Verbindung \"" +
                            connection.getName() +
                            "\" bereits vorhanden.",
                            "name");
                }
                else {
                    throw e;
                }
            }
            // The journal entry is written only after a successful insert. The old value is null
            // because there was no previous state.
            serviceProvider.getJournalService().log("CONPUT", "IWRT", user, null, connection, 0, "Verbindung \"" + connection.getName() + "\" hinzugef\u00fcgt.");
        }
        else {
            // UPD
            Connection oldConnection = serviceProvider.getConnectionService().getConnectionById(user, connection.getId());
            int count = 0;
            if (oldConnection != null) {
                // The update only runs when a row with this ID was found; it matches by mandant,
                // buckr and name, so a renamed connection counts zero, and it is skipped when these
                // name a row with another ID, so no other row is overwritten.
                Connection keyConnection = SQLHelper.selectSearchKey(getSql(), connection, "SKEY_MANDANT_BUCKR_CONNECTION");
                if (keyConnection != null && connection.getId().equals(keyConnection.getId())) {
                    count = SQLHelper.updateSearchKey(getSql(), connection, "SKEY_MANDANT_BUCKR_CONNECTION");
                }
            }

            // Zero covers an unknown ID and a search key that no longer matches this row; either way
            // the caller gets a validation error on the name field.
            if (count == 0) {
                // Nichts gefunden
                throw new ServiceValidationException("Verbindung \"" +
                        connection.getName() +
                        "\" nicht gefunden.",
                        "name");
            }
            // Both the old and the new state go to the journal so the change can be traced.
            serviceProvider.getJournalService().log("CONPUT", "IUPD", user, oldConnection, connection, 0, "Verbindung \"" + connection.getName() + "\" ge\u00e4ndert.");
        }
        return connection;
    }

    /**
     * Lösche eine Connection
     *
     * @param user       User
     * @param connection Connection
     * @return Erfolg
     * @throws ServiceException
     */
    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Boolean deleteConnection(User user, Connection connection) throws ServiceException {
        validateConnection(connection, ValidateMode.DELETE);

        // Deleting goes by primary key, so the key fields checked in DELETE mode do not select the
        // row. A return of false means no row was deleted and no journal entry is written.
        if (SQLHelper.deletePrimaryKey(getSql(), connection) > 0) {
            // Success
            serviceProvider.getJournalService().log("CONPUT", "IDEL", user, null, connection, 0, "Verbindung \"" + connection.getName() + "\" gelöscht.");
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Validiere eine Connection
     *
     * @param connection Connection
     * @param mode       Validierungsmodus
     * @throws ServiceException
     */
    private void validateConnection(Connection connection, ValidateMode mode) throws ServiceException {
        // SAVE needs every business field. DELETE needs only the fields that make up the search
        // key.
        if (mode == ValidateMode.SAVE) {
            // Pflichtfelder
            if (connection.getMandant() == null ||
                    connection.getMandant().isBlank()) {
                throw new ServiceValidationException("Mandant erforderlich.", "mandant");
            }
            if (connection.getBuckr() == null ||
                    connection.getBuckr().isBlank()) {
                throw new ServiceValidationException("Buchrungskreis erforderlich.", "bukr");
            }
            if (connection.getName() == null ||
                    connection.getName().isBlank()) {
                throw new ServiceValidationException("Verbindungsname erforderlich.", "name");
            }
            if (connection.getBezeichnung() == null ||
                    connection.getBezeichnung().isBlank()) {
                throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
            }
            if (connection.getApplid() == null ||
                    connection.getApplid().isBlank()) {
                throw new ServiceValidationException("Application-ID erforderlich.", "applid");
            }
            // The application ID must be a key of Const.anlBuNames. The blank check above runs
            // first, so a missing ID gets its own message.
            if (!Const.anlBuNames.containsKey(connection.getApplid())) {
                throw new ServiceValidationException("Application-ID \"" + connection.getApplid() + "\" ist ungültig.", "applid");
            }
            if (connection.getType() == null ||
                    connection.getType().isBlank()) {
                throw new ServiceValidationException("Verbindungstyp erforderlich.", "type");
            }
            // The type must appear in Const.anlBuConTypes, and the match is case-sensitive.
            if (Const.anlBuConTypes.indexOf(connection.getType()) == -1) {
                throw new ServiceValidationException("Verbindungstyp \"" + connection.getType() + "\" ist ungültig.", "type");
            }
        }

        if (mode == ValidateMode.DELETE) {
            // Pflichtfelder
            if (connection.getMandant() == null ||
                    connection.getMandant().isBlank()) {
                throw new ServiceValidationException("Mandant erforderlich.", "mandant");
            }
            if (connection.getBuckr() == null ||
                    connection.getBuckr().isBlank()) {
                throw new ServiceValidationException("Buchrungskreis erforderlich.", "bukr");
            }
            if (connection.getName() == null ||
                    connection.getName().isBlank()) {
                throw new ServiceValidationException("Verbindungsname erforderlich.", "name");
            }
        }
    }

    /**
     * Hole die Anzahl der Connections
     *
     * @param user User als Akteur
     * @param buckr Buchungskreis mit MDT und BuKr
     * @return Anzahl der Connections
     * @throws ServiceException
     */
    @Override
    @Cacheable
    @WebCacheMethod
    public Integer getConnectionCount(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
        return countPojos(buckr, Connection.class);
    }
}
