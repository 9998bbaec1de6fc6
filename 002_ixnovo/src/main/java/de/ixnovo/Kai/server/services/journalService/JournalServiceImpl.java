/*
 * Routes the four log overloads to one JournalWorker. The data-based and data-free overloads
 * delegate to the code-based or the object-based variant, and only the object-based one writes.
 * The worker is created on the first write and shut down when the bean is destroyed.
 */
package de.ixnovo.Kai.server.services.journalService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.JournalWorker;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Id;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;

import jakarta.annotation.PreDestroy;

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

	/**
	 * Synchronized so that concurrent first calls create only one worker for this bean.
	 */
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

	@Override
	public void log( String tac, String opCode, String mandant, String buckr, User user, Id oldValue, Id newValue, Integer rc, String messageText) throws ServiceException
	{
		Mandant m = null;
		if ( mandant != null)
		{
			m = new Mandant();
			m.setMandant( mandant);
		}
		Buchungskreis b = null;
		if ( buckr != null)
		{
			b = new Buchungskreis();
			// The booking area also carries the mandant code, even when that code is null.
			b.setMandant( mandant);
			b.setBuckr( buckr);
		}
		// A null rc is journaled as 0.
		log( tac, opCode, m, b, user, oldValue, newValue, rc == null ? 0 : rc, messageText);
	}

	@Override
	public void log( String tac, String opCode, User user, Id oldValue, Id newValue, int rc, String messageText) throws ServiceException
	{
		// The new value is preferred, so a delete that passes only oldValue still yields mandant
		// and booking area when the data is MaBu. Integer.valueOf(rc) selects the String overload,
		// and the typed null casts select the object overload.
		Object data = newValue != null ? newValue : oldValue;
		if ( data instanceof MaBu)
			log( tac, opCode, ((MaBu) data).getMandant(), ((MaBu) data).getBuckr(), user, oldValue, newValue, Integer.valueOf( rc), messageText);
		else
			log( tac, opCode, (Mandant) null, (Buchungskreis) null, user, oldValue, newValue, rc, messageText);
	}

	@Override
	public void log( String tac, String opCode, User user, int rc, String messageText) throws ServiceException
	{
		log( tac, opCode, (Mandant) null, (Buchungskreis) null, user, null, null, rc, messageText);
	}
}
