/*
 * Issues and verifies HMAC-signed JWTs that carry the whole user object as a map claim. Both
 * creation methods share build(), which sets the subject, the user claim, the issue time and an
 * optional expiry; refresh tokens differ only by the added type claim and their lifetime.
 * getJwtToken reads the Bearer header, verifies the token with the same lazily derived key and
 * converts the claim back into a User. The User class must therefore survive a round trip through
 * the ObjectMapper.
 */
package de.ixnovo.Kai.server.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.User;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.Keys;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Erzeugt und prüft die JWT-Tokens der Web-Anmeldung.
 * Das Token trägt den angemeldeten Benutzer (Claim "user"); Refresh-Tokens sind mit dem Typ
 * "refresh" gekennzeichnet und werden nur von /auth/refresh angenommen.
 */
@Component
public class JwtTokenManager {

    private static final String CLAIM_USER = "user";
    private static final String CLAIM_TYPE = "typ";
    private static final String TYPE_REFRESH = "refresh";

    /**
     * The UTF-8 bytes of this secret become the HMAC key; the jjwt Keys helper rejects keys
     * shorter than 256 bits, so the secret needs at least 32 bytes.
     */
    @Value("${app.jwt.secret}")
    private String jwtSecret;
    /** Gültigkeit des Tokens in ms (0 = unbegrenzt) */
    @Value("${app.jwt.expiration:0}")
    private long jwtExpiration;
    /** Gültigkeit des Refresh-Tokens in ms (0 = unbegrenzt) */
    @Value("${app.jwt.refreshexpiration:0}")
    private long jwtRefreshExpiration;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Derived from jwtSecret on the first getKey() call and reused for every later signing and
     * verification.
     */
    private SecretKey key;

    public String createToken(User user) {
        return build(user, jwtExpiration).compact();
    }

    public String createRefreshToken(User user) {
        // The type claim is added after build(), so it is the only marker telling a refresh token
        // apart from an access token.
        return build(user, jwtRefreshExpiration).claim(CLAIM_TYPE, TYPE_REFRESH).compact();
    }

    private JwtBuilder build(User user, long expiration) {
        Date now = new Date();
        JwtBuilder builder = Jwts.builder()
                .subject(user.getUserid())
                .claim(CLAIM_USER, objectMapper.convertValue(user, Map.class))
                .issuedAt(now)
                .signWith(getKey());
        // Expiry is counted from the same instant as issuedAt; e.g. 3600000 gives a token valid
        // for one hour after issue, while 0 or a negative value leaves the exp claim out entirely.
        if (expiration > 0) {
            builder.expiration(new Date(now.getTime() + expiration));
        }
        return builder;
    }

    /**
     * Liefert den Benutzer aus dem Bearer-Token des Requests, null ohne Token.
     */
    public User getJwtToken(HttpServletRequest request) {
        String headerAuth = request.getHeader("Authorization");

        // Only the exact prefix "Bearer " including the space is accepted; a missing header or
        // another scheme yields null rather than an error.
        if (StringUtils.hasText(headerAuth) && headerAuth.startsWith("Bearer ")) {
            // Index 7 skips the seven characters of "Bearer ".
            String token = headerAuth.substring(7);

            try {
                // parseSignedClaims rejects unsigned tokens and checks both the signature and, if
                // present, the exp claim in one step; each failure surfaces as one of the
                // exceptions caught below.
                Claims claims = Jwts.parser()
                        .verifyWith(getKey())
                        .build()
                        .parseSignedClaims(token)
                        .getPayload();

                // Refresh-Token nur zum Erneuern der Tokens
                if (TYPE_REFRESH.equals(claims.get(CLAIM_TYPE)) && !request.getRequestURI().endsWith("/auth/refresh")) {
                    // A refresh token used anywhere except a URI ending in /auth/refresh is
                    // treated like no token at all.
                    return null;
                }
                return objectMapper.convertValue(claims.get(CLAIM_USER), User.class);
            } catch (io.jsonwebtoken.security.SecurityException e) {
                // Each jjwt failure is logged through B2Protocol and rethrown unchecked with its
                // own message, using the return value of error(e) as the cause.
                throw new RuntimeException("Invalid JWT signature.", B2Protocol.getInstance().error(e));
            } catch (MalformedJwtException e) {
                throw new RuntimeException("Invalid JWT token.", B2Protocol.getInstance().error(e));
            } catch (ExpiredJwtException e) {
                throw new RuntimeException("JWT token is expired.", B2Protocol.getInstance().error(e));
            } catch (UnsupportedJwtException e) {
                throw new RuntimeException("JWT token is unsupported.", B2Protocol.getInstance().error(e));
            } catch (IllegalArgumentException e) {
                // An empty or blank token, e.g. a header consisting only of "Bearer ", ends up
                // here.
                throw new RuntimeException("JWT claims is empty.", B2Protocol.getInstance().error(e));
            }
        }
        return null;
    }

    private SecretKey getKey() {
        if (key == null) {
            key = Keys.hmacShaKeyFor(jwtSecret.getBytes(StandardCharsets.UTF_8));
        }
        return key;
    }
}
