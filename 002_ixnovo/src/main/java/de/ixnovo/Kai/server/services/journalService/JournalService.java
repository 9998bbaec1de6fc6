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
}
