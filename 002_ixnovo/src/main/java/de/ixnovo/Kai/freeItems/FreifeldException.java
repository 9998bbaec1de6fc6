package de.ixnovo.Kai.freeItems;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Freifeld;

/**
 * Fehler beim Wert oder bei der Formel eines Freifelds; die Meldung beginnt mit dem Namen des
 * Freifelds.
 */
public class FreifeldException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/**
	 * A blank or null name leaves out the prefix, so the message is then just the message of t.
	 */
	public FreifeldException(Freifeld ff, Throwable t) {
		super((ff.getName() == null || ff.getName().trim().isEmpty() ? "" : ff.getName().trim() + ": ") + t.getMessage(), t);
	}
}
