/*
 * Runs once per request, asks AuthManager.getJwtToken for the User in the Bearer token and, if one
 * is returned, puts a UserAuthenticationToken for it into the security context.
 */
package de.ixnovo.Kai.server.security;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.User;

import java.io.IOException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class AuthTokenFilter extends OncePerRequestFilter {
    @Autowired
    private AuthManager authManager;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // Invalid or expired tokens are only logged, so the request continues unauthenticated and
        // the chain below always runs.
        try {
            User user = authManager.getJwtToken(request);
            if ( user != null ) {
                SecurityContextHolder.getContext().setAuthentication(new UserAuthenticationToken(user));
            }
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }

        filterChain.doFilter(request, response);
    }
}
