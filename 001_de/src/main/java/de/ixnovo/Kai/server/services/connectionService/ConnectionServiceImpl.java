/*
 * Manages connection records identified by Mandant, Buchungskreis and name: it looks them up by
 * id, by that key or as a list per Buchungskreis, counts them, and saves or deletes them. Reads
 * are cached in the CONNECTION cache, and every save or delete clears all of its entries. Saving
 * and deleting both start with validateConnection, then write through SQLHelper and record a
 * journal entry through the journal service. A delete is refused while any Buchungskreis of the
 * same Mandant still refers to the connection name.
 */
package de.ixnovo.Kai.server.services.connectionService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.annotations.OldCacheEvict;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig(cacheNames = "CONNECTION")
public class ConnectionServiceImpl extends AbstractKaiServiceImpl implements ConnectionService {

	@Override
	@Cacheable
	public Connection getConnectionById(User user, Long id) throws ServiceException {
        return getPojoById(id, Connection.class);
	}

	@Override
	@Cacheable
	public Connection getConnection(User user, Buchungskreis buckr, String name) throws ServiceException {
		// The search object holds only the three key fields, and it is passed to getPojoByName
		// together with the name of the search key SKEY_MANDANT_BUCKR_CONNECTION.
		Connection search = new Connection();
		search.setMandant(buckr.getMandant());
		search.setBuckr(buckr.getBuckr());
		search.setName(name);
		return getPojoByName(search, "SKEY_MANDANT_BUCKR_CONNECTION");
	}

	@Override
	@Cacheable
	@WebCacheMethod
	public List<Connection> getAllConnections(User user, @WebCacheParam Buchungskreis buckr, boolean extended) throws ServiceException {
        return getAllPojos(buckr, Connection.class, extended);
	}

	@Override
	@Transactional
	@CacheEvict(allEntries = true)
	@OldCacheEvict()
	public Connection saveConnection(User user, Connection connection) throws ServiceException {
		// wir arbeiten mit einer Kopie
		connection = PojoHelper.createPojoClone(connection);
		
		// wenn Typ nicht gesetzt, nehmen wir "Client"
		if( connection.getType() == null || connection.getType().isBlank() ) {
			// The default is set before validation, so a missing type never fails the
			// "Verbindungstyp erforderlich" check; "Client" still has to appear in
			// Const.anlBuConTypes to pass.
			connection.setType("Client");
		}
		
		// SAVE mode checks the key fields and also Bezeichnung, Applid and type.
		validateConnection(connection, ValidateMode.SAVE);
		// A null id means a new row is inserted; any other id means an existing row is updated.
		if (connection.getId() == null) {
			try {
				SQLHelper.insert(getSql(), connection);
			} catch (SQLRuntimeException e) {
				// On insert, a duplicate key means this Mandant, Buchungskreis and name already
				// exist, and it is reported as a validation error on the field "name"; any other
				// SQL error is rethrown unchanged.
				if (getSql().isDuplicateKey(e)) {
					throw new ServiceValidationException(
							"Verbindung \"" + connection.getName() + "\" bereits vorhanden.", "name");
				}
				throw e;
			}
			// The journal entry IWRT gets null as its old value because the record is new.
			serviceProvider.getJournalService().log("CONPUT", "IWRT", user, null, connection, 0,
					"Verbindung \"" + connection.getName() + "\" hinzugefügt.");
		} else {
			// The previous state is loaded first so that it can be passed as the old value to the
			// IUPD journal entry.
			Connection oldConnection = serviceProvider.getConnectionService().getConnectionById(user,
					connection.getId());
			// Fails if the id is unknown or if no row with this id matched the search key, e.g. when
			// Mandant, Buchungskreis or name was changed; a row of another id is never overwritten.
			Connection keyConnection = SQLHelper.selectSearchKey(getSql(), connection, "SKEY_MANDANT_BUCKR_CONNECTION");
			// The conditions short-circuit, so updateSearchKey runs only after all the checks
			// pass; an update that affects zero rows is also reported as "nicht gefunden".
			if (oldConnection == null || keyConnection == null || !connection.getId().equals(keyConnection.getId())
					|| SQLHelper.updateSearchKey(getSql(), connection, "SKEY_MANDANT_BUCKR_CONNECTION") == 0)
				throw new ServiceValidationException("Verbindung \"" + connection.getName() + "\" nicht gefunden.",
						"name");
			serviceProvider.getJournalService().log("CONPUT", "IUPD", user, oldConnection, connection, 0,
					"Verbindung \"" + connection.getName() + "\" geändert.");
		}
		
		// This returns the clone rather than the object passed in, so callers only see the
		// defaulted type on the returned instance.
		return connection;
	}

	@Override
	@Transactional
	@CacheEvict(allEntries = true)
	@OldCacheEvict()
	public Boolean deleteConnection(User user, Connection connection) throws ServiceException {
		// DELETE mode checks only Mandant, Buchungskreis and name.
		validateConnection(connection, ValidateMode.DELETE);
		try {
			// The usage check filters buchungskreise by mandant and conname only, not by
			// Buchungskreis, so the name being used in any Buchungskreis of the Mandant blocks the
			// delete.
			ResultSet rsMandant = getSql().executeQuery("select count(*) from buchungskreise where mandant=? and conname=?",
					new Object[] {
					connection.getMandant(), connection.getName() });
			try {
				if (rsMandant.next()) {
					if (rsMandant.getInt(1) > 0)
						throw new ServiceException("Verbindung " + connection.getName()
								+ " wird noch in mindestens einem Buchungskreis verwendet.");
				}
			} finally {
				// Closing in finally releases the result set even when the "wird noch verwendet"
				// exception is thrown.
				getSql().close(rsMandant);
			}
		} catch (SQLException|ParseException e) {
			// SQL and parse errors from the usage query are wrapped in a DatabaseException.
			throw new DatabaseException(e);
		}
		// The row is deleted by primary key; if no row is affected, the method returns false and
		// writes no journal entry.
		if (SQLHelper.deletePrimaryKey(getSql(), connection) > 0) {
			serviceProvider.getJournalService().log("CONPUT", "IDEL", user, null, connection, 0,
					"Verbindung \"" + connection.getName() + "\" gelöscht.");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The checks run in a fixed order and throw at the first failure, naming the field involved;
	 * the key fields are always checked, and the remaining fields only when not deleting.
	 */
	private void validateConnection(Connection connection, ValidateMode mode) throws ServiceException {
		if (connection.getMandant() == null || connection.getMandant().isBlank())
			throw new ServiceValidationException("Mandant erforderlich.", "mandant");
		if (connection.getBuckr() == null || connection.getBuckr().isBlank())
			throw new ServiceValidationException("Buchrungskreis erforderlich.", "bukr");
		if ((connection.getName() == null) || (connection.getName().isBlank()))
			throw new ServiceValidationException("Verbindungsname erforderlich.", "name");
		if (mode != ValidateMode.DELETE) {
			if ((connection.getBezeichnung() == null) || (connection.getBezeichnung().isBlank()))
				throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
			if ((connection.getApplid() == null) || (connection.getApplid().isBlank()))
				throw new ServiceValidationException("Application-ID erforderlich.", "applid");
			// The Applid must be a key of Const.anlBuNames, and the type must appear in the list
			// Const.anlBuConTypes.
			if (Const.anlBuNames.containsKey(connection.getApplid()) == false)
				throw new ServiceValidationException("Application-ID \"" + connection.getApplid() + "\" ist ungültig.",
						"applid");
			if ((connection.getType() == null) || (connection.getType().isBlank()))
				throw new ServiceValidationException("Verbindungstyp erforderlich.", "type");
			if (Const.anlBuConTypes.indexOf(connection.getType()) == -1)
				throw new ServiceValidationException("Verbindungstyp \"" + connection.getType() + "\" ist ungültig.",
						"type");
		}
	}

	@Override
	@Cacheable
	@WebCacheMethod
	public Integer getConnectionCount(User user, @WebCacheParam Buchungskreis buckr) throws ServiceException {
        return countPojos(buckr, Connection.class);
	}

}
