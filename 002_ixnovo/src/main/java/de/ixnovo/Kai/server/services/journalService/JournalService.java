package de.ixnovo.Kai.server.services.journalService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Id;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;

/**
 * Schnittstelle des Journalwriters
 */
public interface JournalService
{
	/**
	 * @param tac
	 * @param opCode
	 * @param mandant
	 * @param buckr
	 * @param user
	 * @param oldValue
	 * @param newValue
	 * @param rc
	 * @param messageText
	 * @throws ServiceException 
	 */
	public void log( String tac, String opCode, Mandant mandant, Buchungskreis buckr, User user, Id oldValue, Id newValue, int rc, String messageText) throws ServiceException;

	/**
	 * Journal mit Mandant und Buchungskreis als Schlüssel (Code).
	 * rc ist hier ein Integer, damit Aufrufe mit null für Mandant und Buchungskreis eindeutig die
	 * Variante oben treffen.
	 */
	public void log( String tac, String opCode, String mandant, String buckr, User user, Id oldValue, Id newValue, Integer rc, String messageText) throws ServiceException;

	/**
	 * Journal zu geänderten Daten; Mandant und Buchungskreis ergeben sich aus den Daten (sonst
	 * aus dem Benutzer).
	 */
	public void log( String tac, String opCode, User user, Id oldValue, Id newValue, int rc, String messageText) throws ServiceException;

	/**
	 * Journal ohne Daten; der Mandant ist der des Benutzers.
	 */
	public void log( String tac, String opCode, User user, int rc, String messageText) throws ServiceException;
}
