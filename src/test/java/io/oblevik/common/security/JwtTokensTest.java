/*
 * Exercises JwtTokenService against the test database. Tokens are signed with a secret that
 * depends on their type, stored with an id, listed by user or type, and looked up by token string
 * plus type. They can be removed by id, by token string or when expired. The claims helper
 * verifies a token with one of the two configured secrets, so using the wrong secret shows up as a
 * signature failure. A generator built with missing secrets checks that each type refuses to sign
 * and that REFRESH_TOKEN is rejected.
 */
package io.oblevik.common.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import io.oblevik.common.DatabaseTest;
import io.oblevik.common.security.domain.JwtToken;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.domain.TokenType;
import io.oblevik.common.security.dto.JwtTokenDto;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.security.jwt.JwtSecretKeyNotSpecifiedException;
import io.oblevik.common.security.jwt.JwtTokenGenerator;
import io.oblevik.common.security.jwt.JwtTokenService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

class JwtTokensTest extends DatabaseTest {

    /**
     * Worked out once when the class loads; a day ahead, so tokens stay valid for the whole run.
     */
    private static final LocalDateTime TOMORROW = LocalDateTime.now().plusDays(1);

    @Autowired
    private JwtTokenService jwtTokenService;
    /**
     * Verifies RUNTIME_REST_TOKEN, while the studio secret below verifies
     * STUDIO_INTEGRATION_TOKEN.
     */
    @Value("${oblevik.security.jwt.secret-key}")
    private String runtimeSecret;
    @Value("${oblevik.studio.security.token.generation.secret-key}")
    private String studioSecret;

    private static Claims claims(String token, String secret) {
        // Keys.hmacShaKeyFor rejects keys shorter than 256 bits, so both configured secrets must
        // be at least 32 bytes long.
        return Jwts.parser().verifyWith(Keys.hmacShaKeyFor(secret.getBytes())).build()
                .parseSignedClaims(token).getPayload();
    }

    @Test
    void eachTypeIsSignedWithItsOwnSecret() {
        String right = unique("TOKEN_RIGHT_");
        SystemUser user = user(unique("signed"), role(unique("SIGNED_"), right(right)));
        // This overload takes the login directly, so no logged-in user is needed.
        JwtToken runtime = jwtTokenService.createJwtToken(TokenType.RUNTIME_REST_TOKEN, TOMORROW, user.getLogin());
        assertThat(runtime.getId()).isPositive();
        Claims runtimeClaims = claims(runtime.getToken(), runtimeSecret);
        assertThat(runtimeClaims.get("userLogin")).isEqualTo(user.getLogin());
        assertThat(runtimeClaims.get("type")).isEqualTo("RUNTIME_REST_TOKEN");

        // The ForCurrentUser calls below take their owner from the logged-in user.
        logIn(user.getLogin());
        JwtToken studio = jwtTokenService.createJwtTokenForCurrentUser(TokenType.STUDIO_INTEGRATION_TOKEN, TOMORROW);
        Claims studioClaims = claims(studio.getToken(), studioSecret);
        // The role holds a single right, so the authorities claim equals that one code.
        assertThat(studioClaims.get("authorities")).isEqualTo(right);
        assertThat(studioClaims.get("status")).isEqualTo("ACTIVE");
        // A studio token fails verification with the runtime secret, which shows that the two
        // types use different keys.
        assertThatThrownBy(() -> claims(studio.getToken(), runtimeSecret))
                .isInstanceOf(io.jsonwebtoken.security.SignatureException.class);
    }

    @Test
    void tokensAreListedFoundAndRemoved() {
        SystemUser user = user(unique("holder"));
        logIn(user.getLogin());
        JwtToken first = jwtTokenService.createJwtTokenForCurrentUser(TokenType.RUNTIME_REST_TOKEN, TOMORROW);
        JwtToken second = jwtTokenService.createJwtTokenForCurrentUser(TokenType.RUNTIME_REST_TOKEN, TOMORROW.plusDays(1));
        JwtToken third = jwtTokenService.createJwtTokenForCurrentUser(TokenType.STUDIO_INTEGRATION_TOKEN, TOMORROW);

        // The third token has a different type, so only the first two are listed.
        assertThat(jwtTokenService.getJwtTokensForCurrentUser(TokenType.RUNTIME_REST_TOKEN))
                .extracting(JwtTokenDto::getId).containsExactlyInAnyOrder(first.getId(), second.getId());
        assertThat(jwtTokenService.getAllJwtTokens(Set.of(TokenType.STUDIO_INTEGRATION_TOKEN)))
                .extracting(JwtTokenDto::getId).contains(third.getId()).doesNotContain(first.getId());
        assertThat(jwtTokenService.findTokenOwnerId(first.getToken(), TokenType.RUNTIME_REST_TOKEN)).contains(user.getId());
        // A token matches only under the type it was created with.
        assertThat(jwtTokenService.findTokenOwnerId(first.getToken(), TokenType.STUDIO_INTEGRATION_TOKEN)).isEmpty();
        assertThat(jwtTokenService.wasJwtTokenGeneratedForUser(TokenType.STUDIO_INTEGRATION_TOKEN, user.getId())).isTrue();

        jwtTokenService.removeJwtToken(first.getId());
        jwtTokenService.removeJwtTokens(List.of(second.getId()));
        assertThat(jwtTokenService.wasJwtTokenGeneratedForUser(TokenType.RUNTIME_REST_TOKEN, user.getId())).isFalse();
        // Removing by token with the wrong type must leave the studio token in place.
        jwtTokenService.removeJwtTokenByTokens(List.of(third.getToken()), Set.of(TokenType.RUNTIME_REST_TOKEN));
        assertThat(jwtTokenService.wasJwtTokenGeneratedForUser(TokenType.STUDIO_INTEGRATION_TOKEN, user.getId())).isTrue();
        jwtTokenService.removeJwtTokenByTokens(List.of(third.getToken()), Set.of(TokenType.STUDIO_INTEGRATION_TOKEN));
        assertThat(jwtTokenService.wasJwtTokenGeneratedForUser(TokenType.STUDIO_INTEGRATION_TOKEN, user.getId())).isFalse();
    }

    @Test
    void expiredTokensAreRemoved() {
        SystemUser user = user(unique("expired"));
        // The expiry is a day in the past, so the cleanup below removes this token and keeps the
        // valid one.
        JwtToken expired = jwtTokenService.createJwtToken(TokenType.RUNTIME_REST_TOKEN, LocalDateTime.now().minusDays(1), user.getLogin());
        JwtToken valid = jwtTokenService.createJwtToken(TokenType.RUNTIME_REST_TOKEN, TOMORROW, user.getLogin());
        jwtTokenService.removeExpiredJwtTokens(TokenType.RUNTIME_REST_TOKEN);
        assertThat(jwtTokenService.findTokenOwnerId(expired.getToken(), TokenType.RUNTIME_REST_TOKEN)).isEmpty();
        assertThat(jwtTokenService.findTokenOwnerId(valid.getToken(), TokenType.RUNTIME_REST_TOKEN)).contains(user.getId());
    }

    @Test
    void aMissingSecretIsRefused() {
        // One secret is null and the other blank; the assertions below expect both to count as
        // missing.
        JwtTokenGenerator generator = new JwtTokenGenerator(null, " ");
        SystemUserJPA user = new SystemUserJPA();
        assertThatThrownBy(() -> generator.generateJwtToken(TokenType.RUNTIME_REST_TOKEN, user, TOMORROW))
                .isInstanceOf(JwtSecretKeyNotSpecifiedException.class)
                .hasMessageContaining("oblevik.security.jwt.secret-key");
        assertThatThrownBy(() -> generator.generateJwtToken(TokenType.STUDIO_INTEGRATION_TOKEN, user, TOMORROW))
                .isInstanceOf(JwtSecretKeyNotSpecifiedException.class)
                .hasMessageContaining("oblevik.studio.security.token.generation.secret-key");
        // A refresh token has no secret of its own, so it is refused with IllegalArgumentException
        // instead.
        assertThatThrownBy(() -> generator.generateJwtToken(TokenType.REFRESH_TOKEN, user, TOMORROW))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
