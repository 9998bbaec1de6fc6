package de.ixnovo.Kai.server.services.freifeldDefService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

/**
 * Alle Operationen auf Freifelddefinitionen
 */
public interface FreifeldDefService
{
	/**
	 * Loads one definition by id; results are cached per argument set.
	 */
	FreifeldDef getFreifeldDefById( User user, Long id) throws ServiceException;
	
	/**
	 * All definitions of the Buchungskreis, including those bound to a Haupt- or Untertyp.
	 */
	List<FreifeldDef> getAllFreifeldDef( User user, Buchungskreis buckr, boolean useCache) throws ServiceException;

	/**
	 * Only definitions valid for ht/ut, one per name; a bound definition takes precedence over an
	 * unbound one of the same name.
	 */
	List<FreifeldDef> getAllFreifeldDef( User user, Buchungskreis buckr, HauptTyp ht, UnterTyp ut, boolean useCache) throws ServiceException;

	/**
	 * Freifelder (Definition mit Rubrik) zu Haupt- und Untertyp; mit rubrikList nur die Felder
	 * dieser Rubriken.
	 */
	List<Freifeld> getFreifeldList( User user, String mandant, String buckr, String haupttyp, String untertyp, List<Rubrik> rubrikList) throws ServiceException;

	/**
	 * Number of definitions in the Buchungskreis.
	 */
	Integer getFreifelddefCount( User user, Buchungskreis buckr) throws ServiceException;

	/**
	 * Legt die Definition an (ohne id) oder ändert sie; mit validate werden die Angaben vorher geprüft.
	 */
	FreifeldDef saveFreifeldDef( User user, FreifeldDef freifeldDef, boolean validate) throws ServiceException;

	/**
	 * Löscht die Definition; mit withChildren auch die gleichnamigen Definitionen zu einzelnen
	 * Haupt- bzw. Untertypen darunter.
	 */
	Boolean deleteFreifeldDef( User user, FreifeldDef freifeldDef, boolean validate, Boolean withChildren) throws ServiceException;
}
