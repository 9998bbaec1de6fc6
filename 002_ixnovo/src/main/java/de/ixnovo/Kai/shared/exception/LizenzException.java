package de.ixnovo.Kai.shared.exception;

import de.ixnovo.Exceptions.ServiceException;

/**
 * ServiceException subclass that only hands a message, and optionally a cause, to its parent.
 */
public class LizenzException extends ServiceException {

    public LizenzException(String message) {
        super(message);
    }

    public LizenzException(String message, Throwable cause) {
        super(message, cause);
    }
}
