/*
 * Invoked by Spring Security when a request needs authentication and has none. It logs the request
 * URI together with the failure reason and answers with HTTP 401.
 */
package de.ixnovo.Kai.server.security;

import de.ixnovo.Basics.B2Protocol;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/**
 * Antwortet auf Zugriffe ohne gültiges Token mit 401.
 */
@Component
public class AuthEntryPointJwt implements AuthenticationEntryPoint {

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException {
        B2Protocol.getInstance().info("Nicht angemeldet: " + request.getRequestURI() + " - " + authException.getMessage());
        // sendError commits the response, so nothing may be written to it after this call.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Error: Unauthorized");
    }
}
