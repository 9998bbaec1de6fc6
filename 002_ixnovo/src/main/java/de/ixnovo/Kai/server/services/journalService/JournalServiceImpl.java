package de.ixnovo.Kai.server.services.journalService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.JournalWorker;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Id;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

import javax.annotation.PreDestroy;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Schreibt das Journal.
 */
@Service
@Primary
public class JournalServiceImpl extends AbstractKaiServiceImpl implements JournalService
{
	/**
	 * Wird beim ersten Zugriff angelegt.
	 */
	private JournalWorker jw;

	public synchronized JournalWorker getJw() throws ServiceException
	{
		if ( jw == null)
			jw = new JournalWorker( getSql());
		
		return jw;
	}

	@PreDestroy
	public void destroy()
	{
		if ( jw != null)
			jw.shutdown();
	}

	@Override
	public void log( String tac, String opCode, Mandant mandant, Buchungskreis buckr, User user, Id oldValue, Id newValue, int rc, String messageText) throws ServiceException
	{
		getJw().write( tac, opCode, mandant, buckr, user, oldValue, newValue, rc, messageText);
	}
}
