package io.oblevik.common.security;

import io.oblevik.common.domain.events.DomainEvent;

import java.time.LocalDateTime;

import lombok.Value;

/**
 * Published (via {@code ApplicationEventPublisher}) when a user's tokens are revoked, carrying
 * the login together with the barrier instant and its expiration. Published from inside the
 * transaction; {@code UserTokenRevocationService.onRevoked} evicts the user cache after commit.
 */
@Value
public class UserTokensRevokedEvent extends DomainEvent {

    /**
     * Login is the cache key that onRevoked invalidates. Barrier and expiration are the values
     * stored after the monotonic merge.
     */
    String login;
    LocalDateTime barrier;
    LocalDateTime expiration;
}
