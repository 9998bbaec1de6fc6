/*
 * Builds the single Spring Security filter chain with stateless sessions, AuthManager as
 * authentication manager, AuthEntryPointJwt for failed authentication, and AuthTokenFilter placed
 * ahead of the username/password filter. Paths in UNAUTHREQ and async or error dispatches pass
 * without login, and every other request must be authenticated.
 */
package de.ixnovo.Kai.server.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Configuration
public class SecurityConfiguration {
    @Autowired
    private AuthManager authManager;
    @Autowired
    private AuthEntryPointJwt unauthorizedHandler;
    @Autowired
    private AuthTokenFilter authTokenFilter;

    // Pfade, die ohne Anmeldung erreichbar sind
    private final String[] UNAUTHREQ = {
        "/", "/index.html", "/*.png", "/*.ico", "/*Service", "/login", "/webstart", "/assets/*",
        "/inventar/**", "/inventur/**", "/stammdaten/**", "/administration/**",
        "/api/auth/login",
        "/api/batch/getBatchJobResult",
        "/api/jnlp",
        "/api/jnlp/lib/*",
        "/api/jnlp/res/ico/*",
        "/api/jnlp/res/png/*",
        "/api/serverinfo/getAnonymous",
        "/api/serverinfo/sse",
        "/api/serverinfo/getInfoText"
    };

    /**
     * Spring calls this once at startup with its HttpSecurity builder, and the built chain then
     * applies to every request.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {

        http
            .cors(cors -> cors.disable()) // Disables CORS support
            .csrf(csrf -> csrf.disable()) // Disables CSRF protection

            // Define behaviour when authentication or authorisation fails
            .exceptionHandling(exceptionHandling -> exceptionHandling
                    .authenticationEntryPoint(unauthorizedHandler))

            // Stateless session
            .sessionManagement(sessionManagement -> sessionManagement
                    .sessionCreationPolicy(SessionCreationPolicy.STATELESS))

            .authenticationManager(authManager)

            // Endpoint authorisation
            .authorizeHttpRequests(authorizeHttpRequests -> authorizeHttpRequests
                    .requestMatchers(UNAUTHREQ).permitAll()
                    // Fortsetzung (Downloads) und Fehlerseite eines schon geprüften Requests
                    .dispatcherTypeMatchers(jakarta.servlet.DispatcherType.ASYNC, jakarta.servlet.DispatcherType.ERROR).permitAll()
                    .anyRequest().authenticated()
            );

        // Inserting relative to UsernamePasswordAuthenticationFilter fixes where the token filter
        // runs in the chain; it does not replace that filter.
        http.addFilterBefore(authTokenFilter, UsernamePasswordAuthenticationFilter.class);

        return http.build();
    }

}
