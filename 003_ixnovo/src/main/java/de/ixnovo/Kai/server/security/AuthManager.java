/*
 * Turns a Spring Authentication into a UserAuthenticationToken that carries the user plus a fresh
 * access token and refresh token from JwtTokenManager. The kind of request sits in the
 * authentication's details. A LoginRequest is checked through the user service's login, while a
 * RefreshRequest already holds the user. Any failure, including an unknown detail type, leaves as
 * AuthenticationServiceException.
 */
package de.ixnovo.Kai.server.security;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * Authentifizierung bei Webzugriffen
 */
@Component
public class AuthManager implements AuthenticationManager {

    @Autowired
    private JwtTokenManager jwtTokenManager;

    @Autowired
    private ServiceProvider serviceProvider;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        try {
            // The request travels in getDetails(), not in principal or credentials. A null there
            // matches neither branch and fails in the else branch, and the catch wraps that
            // failure as well.
            Object request = authentication.getDetails();
            if (request instanceof LoginRequest ) {
                LoginRequest loginRequest = (LoginRequest) request;
                // The password is converted by Methods.convertWeb2KaiPassword before login. A null
                // from getUserService() or an error thrown by login ends up in the catch.
                User user = serviceProvider.getUserService().login(
                        loginRequest.getMandant(),
                        loginRequest.getUserid(),
                        Methods.convertWeb2KaiPassword(loginRequest.getPassword()),
                        loginRequest.getAcceptExpiredPassword()
                );
                String token = jwtTokenManager.createToken(user);
                String refreshToken = jwtTokenManager.createRefreshToken(user);
                return new UserAuthenticationToken(user, token, refreshToken);
            } else if (request instanceof RefreshRequest) {
                RefreshRequest refreshRequest = (RefreshRequest) request;
                // No login call happens here: the user is taken as the request carries it, and
                // both tokens are simply issued again.
                User user = refreshRequest.getUser();
                String token = jwtTokenManager.createToken(user);
                String refreshToken = jwtTokenManager.createRefreshToken(user);
                return new UserAuthenticationToken(user, token, refreshToken);
            } else {
                throw new Exception("Requestklasse " + request.getClass() + " wird nicht unterstützt");
            }
        } catch (Exception e) {
            throw new AuthenticationServiceException("Fehler bei der Anmeldung", e);
        }
    }

    /**
     * Liefert den Benutzer aus dem JWT-Token des Requests (null, wenn kein Token gesendet wurde).
     */
    public User getJwtToken(HttpServletRequest request) {
        return jwtTokenManager.getJwtToken(request);
    }

}
