/*
 * Carries the login form data and poses as an unauthenticated Spring Security Authentication, so
 * it can be handed to an authentication manager as is. The user id serves as both name and
 * principal, and the password serves as the credentials. getDetails returns the object itself,
 * which lets a receiver cast it back and read the tenant and the expired-password flag.
 */
package de.ixnovo.Kai.server.security;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Anmeldedaten einer Web-Anmeldung (Rumpf von /api/auth/login).
 * Wird als Authentication an den {@link AuthManager} gereicht, der sie über getDetails() erkennt.
 */
public class LoginRequest implements Authentication {

    private String mandant;
    private String userid;
    private String password;
    private boolean acceptExpiredPassword;

    public String getMandant() {
        return mandant;
    }

    public void setMandant(String mandant) {
        this.mandant = mandant;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Stays false unless the setter is called with true.
     */
    public boolean getAcceptExpiredPassword() {
        return acceptExpiredPassword;
    }

    public void setAcceptExpiredPassword(boolean acceptExpiredPassword) {
        this.acceptExpiredPassword = acceptExpiredPassword;
    }

    @Override
    public String getName() {
        return userid;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Always an empty list, never null.
        return Collections.emptyList();
    }

    @Override
    public Object getCredentials() {
        return password;
    }

    @Override
    public Object getDetails() {
        return this;
    }

    @Override
    public Object getPrincipal() {
        return userid;
    }

    @Override
    public boolean isAuthenticated() {
        // Always false, and setAuthenticated ignores its argument, so no instance ever reports
        // itself as authenticated.
        return false;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
    }
}
