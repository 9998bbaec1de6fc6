package de.ixnovo.Kai.exception;

import de.ixnovo.Exceptions.ServiceException;

public class IpLen10Exception extends ServiceException {

	/**
	 * Konstruktor.
	 * @param mask Meldungsformat
	 * @param rc RC
	 */
	public IpLen10Exception(String mask,int rc) {
		// The message mask gets no positional arguments; the return code is attached only as the
		// named "RC" entry.
		super(mask,new String[]{});
		addMessage("RC",rc);
	}

}
