/*
 * Builds signed JWT strings for a user and wraps each one in an unsaved JwtToken entity.
 * generateJwtToken picks the path by token type. The runtime path and the studio integration path
 * each check their own configured secret, sign with HMAC-SHA256 and share the same base claims.
 * The studio path also adds the user's status and a comma-joined list of right codes. Saving the
 * returned entity is left to the caller.
 */
package io.oblevik.common.security.jwt;

import io.oblevik.common.security.domain.JwtToken;
import io.oblevik.common.security.domain.SystemRightJPA;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.domain.TokenType;
import io.oblevik.common.utils.Messages;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JwtTokenGenerator {

    private static final String USER_LOGIN_CLAIM = "userLogin";
    private static final String FIRST_NAME_CLAIM = "firstName";
    private static final String LAST_NAME_CLAIM = "lastName";
    private static final String EMAIL_CLAIM = "email";
    private static final String TYPE_CLAIM = "type";

    //generate studio integration token
    private static final String STATUS_CLAIM = "status";
    private static final String AUTHORITIES_CLAIM = "authorities";
    private static final String AUTHORITIES_SEPARATOR = ",";

    /**
     * Both secrets come from properties that default to null when absent, so a missing property
     * only fails once a token of that type is requested.
     */
    private final String runtimeSecretKey;
    private final String studioSecretKey;

    public JwtTokenGenerator(
            @Value("${oblevik.security.jwt.secret-key:#{null}}") String runtimeSecretKey,
            @Value("${oblevik.studio.security.token.generation.secret-key:#{null}}") String studioSecretKey) {
        this.runtimeSecretKey = runtimeSecretKey;
        this.studioSecretKey = studioSecretKey;
    }

    /**
     * A token type with no case here fails with IllegalArgumentException before any key or claim
     * is touched.
     */
    public JwtToken generateJwtToken(TokenType type,
                                     SystemUserJPA user,
                                     LocalDateTime expirationDate) {
        JwtToken token;
        switch (type) {
            case RUNTIME_REST_TOKEN -> token = generateRuntimeJwtToken(user, expirationDate);
            case STUDIO_INTEGRATION_TOKEN -> token = generateStudioIntegrationJwtToken(user, expirationDate);
            default -> throw new IllegalArgumentException("Unsupported token type " + type);
        }
        return token;
    }

    private JwtToken generateRuntimeJwtToken(SystemUserJPA user, LocalDateTime expirationDate) {
        // StringUtils.isBlank treats null, empty and whitespace-only keys alike, so each of them
        // throws with a localized message.
        if (StringUtils.isBlank(runtimeSecretKey)) {
            throw new JwtSecretKeyNotSpecifiedException(Messages.message("runtime.jwt.secret.notSpecified"));
        }
        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;
        // The key bytes use the platform default charset, so the same secret gives the same
        // signature only on systems that share that charset.
        byte[] apiKeySecretBytes = runtimeSecretKey.getBytes();
        Key signingKey = new SecretKeySpec(apiKeySecretBytes, signatureAlgorithm.getJcaName());

        // Both dates pass through Timestamp.valueOf, which reads the LocalDateTime in the system
        // default time zone; a null expirationDate throws NullPointerException there.
        JwtBuilder builder = Jwts.builder()
                .setIssuedAt(Timestamp.valueOf(LocalDateTime.now()))
                .setExpiration(Timestamp.valueOf(expirationDate))
                .claim(USER_LOGIN_CLAIM, user.getLogin())
                .claim(FIRST_NAME_CLAIM, user.getFirstName())
                .claim(LAST_NAME_CLAIM, user.getLastName())
                .claim(EMAIL_CLAIM, user.getEmail())
                .claim(TYPE_CLAIM, TokenType.RUNTIME_REST_TOKEN)
                .signWith(signingKey, signatureAlgorithm);
        String jwtToken = builder.compact();
        return getJwtTokenEntity(jwtToken, TokenType.RUNTIME_REST_TOKEN, user, expirationDate);
    }

    private JwtToken generateStudioIntegrationJwtToken(SystemUserJPA user, LocalDateTime expirationDate) {
        // Same check as the runtime path, but against the studio secret and with its own message
        // key.
        if (StringUtils.isBlank(studioSecretKey)) {
            throw new JwtSecretKeyNotSpecifiedException(Messages.message("studio.integration.jwt.secret.notSpecified"));
        }
        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;
        byte[] apiKeySecretBytes = studioSecretKey.getBytes();
        Key signingKey = new SecretKeySpec(apiKeySecretBytes, signatureAlgorithm.getJcaName());

        JwtBuilder builder = Jwts.builder()
                .setIssuedAt(Timestamp.valueOf(LocalDateTime.now()))
                .setExpiration(Timestamp.valueOf(expirationDate))
                .claim(USER_LOGIN_CLAIM, user.getLogin())
                .claim(FIRST_NAME_CLAIM, user.getFirstName())
                .claim(LAST_NAME_CLAIM, user.getLastName())
                .claim(EMAIL_CLAIM, user.getEmail())
                .claim(STATUS_CLAIM, user.getStatus())
                .claim(AUTHORITIES_CLAIM, mapAuthorities(user))
                .claim(TYPE_CLAIM, TokenType.STUDIO_INTEGRATION_TOKEN)
                .signWith(signingKey, signatureAlgorithm);
        String jwtToken = builder.compact();
        return getJwtTokenEntity(jwtToken, TokenType.STUDIO_INTEGRATION_TOKEN, user, expirationDate);
    }

    /**
     * Walks every role and every right in it and keeps duplicates: two roles that share the right
     * READ give "READ,READ". A user with no roles or no rights gets an empty string.
     */
    private String mapAuthorities(SystemUserJPA user) {
        return user.getRoles().stream()
                .flatMap(role -> role.getRights().stream())
                .map(SystemRightJPA::getCode)
                .collect(Collectors.joining(AUTHORITIES_SEPARATOR));
    }

    /**
     * createDate is taken from a second now() call, so it can be slightly later than the token's
     * issued-at claim.
     */
    private JwtToken getJwtTokenEntity(String jwtToken, TokenType tokenType, SystemUserJPA user, LocalDateTime expirationDate) {
        JwtToken jwtTokenEntity = new JwtToken();
        jwtTokenEntity.setCreateDate(LocalDateTime.now());
        jwtTokenEntity.setExpirationDate(expirationDate);
        jwtTokenEntity.setToken(jwtToken);
        jwtTokenEntity.setUser(user);
        jwtTokenEntity.setTokenType(tokenType);
        return jwtTokenEntity;
    }
}
