/*
 * Wraps the user taken from a refresh token as an unauthenticated Authentication, so it can be
 * passed to an authentication manager. It holds no credentials, and getDetails returns the object
 * itself so that a receiver can recognize it and reach the user.
 */
package de.ixnovo.Kai.server.security;

import de.ixnovo.Kai.pojo.User;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Anforderung neuer Tokens für den schon angemeldeten Benutzer (/api/auth/refresh).
 * Wird als Authentication an den {@link AuthManager} gereicht, der sie über getDetails() erkennt.
 */
public class RefreshRequest implements Authentication {

    private final User user;

    public RefreshRequest(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    @Override
    public String getName() {
        // A null user gives a null name instead of a NullPointerException.
        return user == null ? null : user.getUserid();
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return Collections.emptyList();
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getDetails() {
        return this;
    }

    @Override
    public Object getPrincipal() {
        return user;
    }

    @Override
    public boolean isAuthenticated() {
        // Always false; the setter below ignores its argument.
        return false;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
    }
}
