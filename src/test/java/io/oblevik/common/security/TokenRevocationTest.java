/*
 * Exercises token revocation against the database. Revoking a login writes a barrier row, deletes
 * the user's refresh tokens and replaces the cached user entry. Bulk revocation must not move an
 * existing barrier back, and it drops barriers whose expiration has passed. Tokens are stored
 * directly through the token DAO, so their removal can be checked by id.
 */
package io.oblevik.common.security;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.common.DatabaseTest;
import io.oblevik.common.security.cache.UserCacheEntry;
import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.dao.JwtTokenDao;
import io.oblevik.common.security.dao.UserManagementDao;
import io.oblevik.common.security.domain.JwtToken;
import io.oblevik.common.security.domain.TokenType;
import io.oblevik.common.security.domain.UserTokenBarrier;
import io.oblevik.common.security.dto.SystemUser;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TokenRevocationTest extends DatabaseTest {

    @Autowired
    private UserTokenRevocationService revocationService;
    @Autowired
    private JwtTokenDao jwtTokenDao;
    @Autowired
    private UserManagementDao userDao;
    @Autowired
    private UsersCacheManager cache;

    /**
     * Stores a token with a unique value and the given type. The token is linked to the user
     * entity found by login.
     */
    private JwtToken token(SystemUser user, TokenType type) {
        JwtToken token = new JwtToken();
        token.setToken(unique("token"));
        token.setTokenType(type);
        token.setUser(userDao.findByLogin(user.getLogin()));
        return jwtTokenDao.save(token);
    }

    private static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC);
    }

    @Test
    void revokeSetsABarrierDeletesRefreshTokensAndEvictsTheCache() {
        SystemUser user = user(unique("revoked"), role(unique("REVOKED_"), right(unique("ANY_"))));
        JwtToken refresh = token(user, TokenType.REFRESH_TOKEN);
        JwtToken runtime = token(user, TokenType.RUNTIME_REST_TOKEN);
        // Keeps a reference to the cached entry so the test can later tell whether revoking
        // replaced it.
        UserCacheEntry cached = cache.getUserCacheEntry(user.getLogin());

        revocationService.revoke(user.getLogin());
        UserTokenBarrier barrier = barrierRepository.findByLogin(user.getLogin());
        // The test expects the barrier's expiration to be exactly one day after the barrier time.
        assertThat(barrier.getExpiration()).isEqualTo(barrier.getBarrier().plusDays(1));
        assertThat(jwtTokenDao.findById(refresh.getId())).isEmpty();
        // Revoking deletes the refresh token but leaves the runtime REST token, which only the
        // later delete-all call removes.
        assertThat(jwtTokenDao.findById(runtime.getId())).isPresent();
        assertThat(cache.getUserCacheEntry(user.getLogin())).isNotSameAs(cached);
        assertThat(revocationService.findActive(now())).extracting(UserTokenBarrierInfo::login).contains(user.getLogin());

        revocationService.deleteAllTokens(user.getId());
        assertThat(jwtTokenDao.findById(runtime.getId())).isEmpty();
    }

    @Test
    void theBarrierNeverMovesBackAndExpiredBarriersArePurged() {
        String ahead = unique("ahead");
        String stale = unique("stale");
        // The barrier is set two days ahead with nanoseconds dropped, so the stored value can be
        // compared exactly after it is read back.
        LocalDateTime later = now().plusDays(2).withNano(0);
        barrierRepository.save(new UserTokenBarrier(ahead, later, later.plusDays(3)));
        // Both the barrier time and the expiration of this stale row lie in the past, so it counts
        // as expired.
        barrierRepository.save(new UserTokenBarrier(stale, now().minusDays(3), now().minusDays(2)));

        // The map holds the login with the future barrier and a login that has no barrier row at
        // all. The test expects the future barrier and expiration to be left as they were, and the
        // stale row to be purged.
        revocationService.revokeAll(Map.of(ahead, -1, unique("unknown"), -2));
        UserTokenBarrier kept = barrierRepository.findByLogin(ahead);
        assertThat(kept.getBarrier()).isEqualTo(later);
        assertThat(kept.getExpiration()).isEqualTo(later.plusDays(3));
        assertThat(barrierRepository.findByLogin(stale)).isNull();
        assertThat(revocationService.findActive(now())).extracting(UserTokenBarrierInfo::login).doesNotContain(stale);
    }
}
