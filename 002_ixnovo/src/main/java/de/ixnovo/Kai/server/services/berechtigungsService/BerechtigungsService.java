/*
 * Declares yes/no permission checks for a user, some global and some tied to a Mandant or
 * Buchungskreis, each of which can fail with ServiceException.
 */
package de.ixnovo.Kai.server.services.berechtigungsService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;

public interface BerechtigungsService {

	boolean isGlobalAdmin(User user) throws ServiceException;

	boolean isAdmin(User user) throws ServiceException;

	boolean darfLizenzErstellen(User user) throws ServiceException;

	boolean darfLizenzVerwalten(User user) throws ServiceException;

	boolean darfMandantVerwalten(User user, Mandant mandant) throws ServiceException;

	boolean darfMandantenVerwalten(User user) throws ServiceException;

	boolean darfBuchungskreiseVerwalten(User user) throws ServiceException;

	boolean darfBenutzerVerwalten(User user) throws ServiceException;

	/**
	 * The implementation checks the given booking area and its mandant exactly, and asks for a
	 * higher offline level than darfOfflineErfassen does.
	 */
	boolean darfSynchronisieren(User user, Buchungskreis buckr) throws ServiceException;

	boolean darfOfflineErfassen(User user, Buchungskreis buckr) throws ServiceException;

	boolean darfJournalAnzeigen(User user, Mandant mandant) throws ServiceException;

	boolean darfEreignisProtokollAnzeigen(User user, Mandant mandant) throws ServiceException;

}
