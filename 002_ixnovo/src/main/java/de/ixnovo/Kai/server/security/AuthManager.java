/*
 * Handles login and per-request identification. authenticate takes a principal of two strings and
 * a credential carrying a hex AES key, a hex IV and hex ciphertext. It decrypts the password,
 * passes it through B2Utils.encryptAES, hands it to the user service's login, and wraps the
 * returned User in a UserAuthenticationToken. generateJwtToken signs a token whose sub claim is
 * the whole User, and getJwtToken reads that User back from a Bearer Authorization header. Both
 * methods share one lazily built HMAC key derived from the configured secret.
 */
package de.ixnovo.Kai.server.security;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.io.Deserializer;
import io.jsonwebtoken.jackson.io.JacksonDeserializer;
import io.jsonwebtoken.lang.Maps;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class AuthManager implements AuthenticationManager {

    /**
     * Maps the sub claim to User during parsing, so claims.get("sub") returns a User rather than a
     * map.
     */
    private Deserializer<Map<String, ?>> deserializer;
    @Value("${app.jwt.secret}")
    private String jwtSecret;
    /**
     * The value is in milliseconds because it is added to getTime(). At 0 or less, iat and exp are
     * omitted and tokens carry no expiry.
     */
    @Value("${app.jwt.expiration:0}")
    private int jwtExpiration;
    private Key key;

    @Autowired
    private ServiceProvider serviceProvider;

    public AuthManager() {
        Map<String, ?> claimTypeMap = Maps.of("sub", User.class).build();
        deserializer = (Deserializer) new JacksonDeserializer((Map) claimTypeMap);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        try {
            // A principal that is not a String array, or any later failure, ends up as an
            // AuthenticationServiceException.
            String[] mandantUserid = (String [])authentication.getPrincipal();
            String pwd = (String) authentication.getCredentials();

            // Passwort entschlüsseln: Schlüssel (32 Hex), IV (32 Hex), verschlüsselter Text
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Hex characters 0 to 31 give the 16-byte key, 32 to 63 the 16-byte IV, and the rest
            // the ciphertext. A credential shorter than 64 characters throws in substring and is
            // reported as a login failure.
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(DatatypeConverter.parseHexBinary(pwd.substring(0,32)), "AES"),
                    new IvParameterSpec(DatatypeConverter.parseHexBinary(pwd.substring(32,64))));

            // The decrypted bytes are decoded as UTF-8 and then passed through B2Utils.encryptAES
            // before login receives them.
            User user = serviceProvider.getUserService().login(
                    mandantUserid[0],
                    mandantUserid[1],
                    B2Utils.encryptAES(new String(cipher.doFinal(DatatypeConverter.parseHexBinary(pwd.substring(64))), StandardCharsets.UTF_8)),
                    false);

            return new UserAuthenticationToken(user);
        } catch (Exception e) {
            // B2Protocol.error both logs the exception and returns the throwable used as the
            // cause.
            throw new AuthenticationServiceException("Fehler bei der Anmeldung", B2Protocol.getInstance().error(e));
        }
    }

    /**
     * The principal must be a User, as UserAuthenticationToken provides.
     */
    public String generateJwtToken(Authentication authentication) {
        User user = (User) authentication.getPrincipal();

        Claims claims = Jwts.claims();
        if ( jwtExpiration > 0 ) {
            claims.setIssuedAt(new Date()).setExpiration(new Date(new Date().getTime() + jwtExpiration));
        }
        claims.put("sub", user);

        return Jwts.builder()
                .setClaims(claims)
                .signWith(getKey())
                .compact();
    }

    /**
     * Returns null when no Bearer header is present; a header with an invalid token throws a
     * RuntimeException instead.
     */
    public User getJwtToken(HttpServletRequest request) {
        String headerAuth = request.getHeader("Authorization");

        if (StringUtils.hasText(headerAuth) && headerAuth.startsWith("Bearer ")) {
            String token = headerAuth.substring(7, headerAuth.length());

            try {
                Jws<Claims> jwt = Jwts.parserBuilder()
                        .deserializeJsonWith(deserializer)
                        .setSigningKey(getKey())
                        .build()
                        .parseClaimsJws(token);

                Claims claims = jwt.getBody();
                return (User) claims.get("sub");
            } catch (io.jsonwebtoken.security.SecurityException e) {
                throw new RuntimeException("Invalid JWT signature.", B2Protocol.getInstance().error(e));
            } catch (MalformedJwtException e) {
                throw new RuntimeException("Invalid JWT token.", B2Protocol.getInstance().error(e));
            } catch (ExpiredJwtException e) {
                throw new RuntimeException("JWT token is expired.", B2Protocol.getInstance().error(e));
            } catch (UnsupportedJwtException e) {
                throw new RuntimeException("JWT token is unsupported.", B2Protocol.getInstance().error(e));
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("JWT claims is empty.", B2Protocol.getInstance().error(e));
            }
        }
        return null;
    }

    private Key getKey() {
        if ( key == null ) {
            // Uses the platform default charset. hmacShaKeyFor rejects secrets shorter than 32
            // bytes (256 bits).
            key = Keys.hmacShaKeyFor(jwtSecret.getBytes());
        }
        return key;
    }
}
