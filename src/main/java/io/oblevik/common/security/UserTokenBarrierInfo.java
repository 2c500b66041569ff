/*
 * Immutable record pairing a login with barrier and expiration timestamps.
 */
package io.oblevik.common.security;

import java.time.LocalDateTime;

public record UserTokenBarrierInfo(String login, LocalDateTime barrier, LocalDateTime expiration) {
}
