/*
 * Authentication object holding the User produced by PojoHelper.createPojoClone, created both
 * after login and for each request carrying a valid JWT. It counts as authenticated exactly while
 * the User is set.
 */
package de.ixnovo.Kai.server.security;

import de.ixnovo.Kai.pojo.User;
import de.ixnovo.spring.PojoHelper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.CredentialsContainer;
import org.springframework.security.core.GrantedAuthority;

public class UserAuthenticationToken implements Authentication, CredentialsContainer {

    private User user;

    /** Tokens einer Anmeldung (nur bei Anmeldung/Refresh gesetzt) */
    private Map<String, String> tokens;

    public UserAuthenticationToken(User user) {
        this.user = PojoHelper.createPojoClone(user);
    }

    /**
     * Keeps insertion order, so "token" comes before "refreshToken".
     */
    public UserAuthenticationToken(User user, String token, String refreshToken) {
        this(user);
        tokens = new LinkedHashMap<>();
        tokens.put("token", token);
        tokens.put("refreshToken", refreshToken);
    }

    @Override
    public String getName() {
        return user.getUserid();
    }

    @Override
    public void eraseCredentials() {
        user = null;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // No authorities are granted.
        return null;
    }

    @Override
    public Object getCredentials() {
        // The credentials are the token map when one was given, otherwise the user's password.
        if (tokens != null)
            return tokens;
        return user.getPasswd();
    }

    @Override
    public Object getDetails() {
        return user;
    }

    @Override
    public Object getPrincipal() {
        return user;
    }

    @Override
    public boolean isAuthenticated() {
        return user!=null;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
    }
}
