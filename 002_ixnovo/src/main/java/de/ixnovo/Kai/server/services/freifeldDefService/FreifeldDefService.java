package de.ixnovo.Kai.server.services.freifeldDefService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

/**
 * Alle Operationen auf Freifelddefinitionen
 */
public interface FreifeldDefService
{
	FreifeldDef getFreifeldDefById( User user, Long id) throws ServiceException;
	
	List<FreifeldDef> getAllFreifeldDef( User user, Buchungskreis buckr, boolean useCache) throws ServiceException;

	List<FreifeldDef> getAllFreifeldDef( User user, Buchungskreis buckr, HauptTyp ht, UnterTyp ut, boolean useCache) throws ServiceException;
}
