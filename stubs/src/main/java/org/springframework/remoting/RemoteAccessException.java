/*
 * Stand-in for org.springframework.remoting.RemoteAccessException, which Spring 6 dropped
 * together with the whole org.springframework.remoting package. Small replacement written for
 * the Kai code base: thrown by the Hessian client proxies of HessianProxyFactoryBean when a
 * remote service cannot be reached; the client catches it (DialogController).
 */
package org.springframework.remoting;

import org.springframework.core.NestedRuntimeException;

public class RemoteAccessException extends NestedRuntimeException {

    private static final long serialVersionUID = 1L;

    public RemoteAccessException(String msg) {
        super(msg);
    }

    public RemoteAccessException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
