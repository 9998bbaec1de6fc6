/*
 * Builds a stateless Spring Security filter chain and the CORS configuration it uses. No session
 * is created, CSRF protection is disabled and every URL is permitted; the user identity comes from
 * AuthTokenFilter, which runs before UsernamePasswordAuthenticationFilter. Authentication failures
 * go to the AuthEntryPointJwt handler.
 */
package de.ixnovo.Kai.server.security;

import de.ixnovo.Basics.B2Protocol;

import java.util.Arrays;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

@Configuration
public class SecurityConfiguration {

    /**
     * Defaults to empty, so the property is optional.
     */
    @Value("${app.cors.allowed.origin:}")
    private String corsAllowedOrigin;

    @Autowired
    private AuthManager authManager;
    @Autowired
    private AuthEntryPointJwt unauthorizedHandler;
    @Autowired
    private AuthTokenFilter authTokenFilter;

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http
            .cors().and().csrf().disable()
            .exceptionHandling().authenticationEntryPoint(unauthorizedHandler).and()
            .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
            .authenticationManager(authManager)
            .authorizeRequests().anyRequest().permitAll();

        http.addFilterBefore(authTokenFilter, UsernamePasswordAuthenticationFilter.class);

        return http.build();
    }

    @Bean
    public CorsConfigurationSource corsConfigurationSource() {
        CorsConfiguration configuration = new CorsConfiguration();
        // A missing or blank value leaves an empty configuration, which allows no origin.
        // Otherwise the whole value becomes one allowed origin without splitting, and the defaults
        // permit GET, HEAD and POST with any header.
        if (!Optional.ofNullable(corsAllowedOrigin).orElse("").trim().isEmpty()) {
            B2Protocol.getInstance().severe("CORS: " + corsAllowedOrigin);
            configuration.setAllowedOrigins(Arrays.asList(corsAllowedOrigin));

            // Standardwerte für Methoden und Header übernehmen
            configuration.applyPermitDefaultValues();
        } else {
            B2Protocol.getInstance().severe("NO CORS");
        }

        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        // Registered for every path.
        source.registerCorsConfiguration("/**", configuration);
        return source;
    }
}
