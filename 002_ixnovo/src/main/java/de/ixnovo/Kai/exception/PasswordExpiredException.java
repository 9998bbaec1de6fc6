/*
 * Service exception for an expired password, carrying only the message format.
 */
package de.ixnovo.Kai.exception;

import de.ixnovo.Exceptions.ServiceException;

public class PasswordExpiredException extends ServiceException {

    public PasswordExpiredException(final String mask) {
        super(mask,new String[]{});
    }

}
