package de.ixnovo.Kai.shared.exception;

import de.ixnovo.Exceptions.ServiceException;

/**
 * ServiceException subclass that passes a message, and optionally a cause, straight to its parent
 * constructors.
 */
public class VersionMismatchException extends ServiceException {

    public VersionMismatchException(String message) {
        super(message);
    }

    public VersionMismatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
