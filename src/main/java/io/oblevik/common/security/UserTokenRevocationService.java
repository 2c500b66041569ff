package io.oblevik.common.security;

import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.dao.JwtTokenDao;
import io.oblevik.common.security.dao.UserManagementDao;
import io.oblevik.common.security.dao.UserTokenBarrierRepository;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.domain.TokenType;
import io.oblevik.common.security.domain.UserTokenBarrier;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Cache-independent credential revocation.
 *
 * <p>Persists (or extends) a {@link UserTokenBarrier}, deletes the user's refresh tokens, and
 * only <em>requests</em> cache eviction through an in-process event. The evictor
 * ({@link UserTokenRevocationService#onRevoked}) runs {@code TransactionPhase.AFTER_COMMIT} plus
 * {@code fallbackExecution=true} (so it also fires when no transaction is active): the barrier
 * commits before the cache entry is touched, and eviction never happens for a rolled-back
 * revocation.
 */
@Slf4j
@Service
public class UserTokenRevocationService {

    private final UserTokenBarrierRepository barrierRepository;
    private final JwtTokenDao jwtTokenDao;
    private final UserManagementDao userDao;
    private final UsersCacheManager userCache;
    private final ApplicationEventPublisher eventPublisher;
    private final ObjectProvider<Clock> clockProvider;
    private final Duration lifetime;

    public UserTokenRevocationService(final UserTokenBarrierRepository barrierRepository,
                                      final JwtTokenDao jwtTokenDao,
                                      final UserManagementDao userDao,
                                      final UsersCacheManager userCache,
                                      final ApplicationEventPublisher eventPublisher,
                                      final ObjectProvider<Clock> clockProvider,
                                      @Value("${oblevik.security.token-barrier.lifetime-seconds:86400}")
                                      final long lifetimeSeconds) {
        this.barrierRepository = barrierRepository;
        this.jwtTokenDao = jwtTokenDao;
        this.userDao = userDao;
        this.userCache = userCache;
        this.eventPublisher = eventPublisher;
        this.clockProvider = clockProvider;
        // Reject a non-positive lifetime at startup. Otherwise a barrier would expire no later
        // than the moment it is set, and the purge in the same revokeAll could remove it.
        if (lifetimeSeconds <= 0) {
            throw new IllegalStateException("oblevik.security.token-barrier.lifetime-seconds must be "
                    + "positive but was " + lifetimeSeconds);
        }
        // With the default of 86400 seconds, a barrier lives one day after the revocation instant.
        this.lifetime = Duration.ofSeconds(lifetimeSeconds);
    }

    @Transactional
    public void revoke(final String login) {
        // An unknown login still gets a barrier. Only the refresh-token deletion is skipped,
        // because the user id is then null.
        final SystemUserJPA user = userDao.findByLogin(login);
        revoke(login, user == null ? null : user.getId());
    }

    @Transactional
    public void revoke(final String login, final Integer userId) {
        revokeAll(Collections.singletonMap(login, userId));
    }

    /**
     * Revokes the given logins with one barrier timestamp, deletes the refresh tokens of the
     * known user ids and purges expired barriers.
     */
    @Transactional
    public void revokeAll(final Map<String, Integer> userIdsByLogin) {
        // An empty map writes no barrier, deletes no tokens and skips the purge of expired
        // barriers.
        if (userIdsByLogin.isEmpty()) {
            return;
        }
        // One instant is used for every login in the batch and for the purge, so all barriers from
        // one call share the same timestamp.
        final LocalDateTime now = now();
        userIdsByLogin.keySet().forEach(login -> upsertBarrier(login, now));

        // Null ids (logins without a user record) are dropped, and duplicate ids collapse into one
        // entry.
        final Set<Integer> userIds = userIdsByLogin.values().stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (!userIds.isEmpty()) {
            jwtTokenDao.deleteByUserIdsAndTokenType(userIds, TokenType.REFRESH_TOKEN);
        }
        // purge barriers that have already expired
        barrierRepository.deleteExpired(now);
    }

    /**
     * Removes all tokens of a user without setting any barrier.
     */
    @Transactional
    public void deleteAllTokens(final int userId) {
        // No barrier is written and no eviction event is published here.
        jwtTokenDao.deleteAllByUserId(userId);
    }

    @Transactional(readOnly = true)
    public List<UserTokenBarrierInfo> findActive(final LocalDateTime now) {
        return barrierRepository.findByExpirationAfter(now).stream()
                .map(b -> new UserTokenBarrierInfo(b.getLogin(), b.getBarrier(), b.getExpiration()))
                .toList();
    }

    /** Requests cache eviction after the current transaction commits. */
    public void evictUserCacheAfterCommit(final String login) {
        // This event is handled by onEvictionRequested. Without an active transaction,
        // fallbackExecution makes it run right away.
        eventPublisher.publishEvent(new UserCacheEvictionEvent(login));
    }

    /**
     * Evicts the revoked login from the user cache once the revocation has committed.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onRevoked(final UserTokensRevokedEvent event) {
        // Fires once per login whose barrier was written.
        userCache.invalidate(event.getLogin());
    }

    /** Evicts the requested login from the user cache once the surrounding transaction commits. */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onEvictionRequested(final UserCacheEvictionEvent event) {
        userCache.invalidate(event.login());
    }

    private void upsertBarrier(final String login, LocalDateTime now) {
        // Example: a revocation at 10:00:00 with the default lifetime expires at 10:00:00 the next
        // day.
        LocalDateTime expiration = now.plus(lifetime);
        final UserTokenBarrier barrier;
        final UserTokenBarrier existing = barrierRepository.findByLogin(login);
        if (existing == null) {
            barrier = barrierRepository.save(new UserTokenBarrier(login, now, expiration));
        }
        else {
            // Monotonic writes: a repeated revocation never shortens the expiration or moves the
            // barrier backwards.
            if (existing.getExpiration().isAfter(expiration)) {
                expiration = existing.getExpiration();
            }
            if (existing.getBarrier().isAfter(now)) {
                now = existing.getBarrier();
            }
            existing.setBarrier(now);
            existing.setExpiration(expiration);
            // The saved entity's values feed the event below, so the event reports the merged
            // barrier and expiration.
            barrier = barrierRepository.save(existing);
        }
        log.info("revoked tokens of user {}", login);
        // The event is published inside the transaction, and the cache is evicted only after
        // commit. Its barrier may be later than now when an earlier barrier was ahead of it.
        eventPublisher.publishEvent(new UserTokensRevokedEvent(login, barrier.getBarrier(), barrier.getExpiration()));
    }

    /**
     * Current UTC time truncated to seconds, taken from the injected clock bean if present,
     * otherwise from the system UTC clock.
     */
    private LocalDateTime now() {
        // The clock is looked up on every call, so a Clock bean is used whenever one exists, and
        // system UTC otherwise.
        final Clock clock = clockProvider.getIfAvailable(Clock::systemUTC);
        // Truncation to seconds: 10:00:00.750 becomes 10:00:00, so stored barriers carry no
        // fractional seconds.
        return LocalDateTime.ofInstant(clock.instant(), ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
    }

    /** In-process request for cache eviction, processed once the transaction commits. */
    public record UserCacheEvictionEvent(String login) {
    }
}
