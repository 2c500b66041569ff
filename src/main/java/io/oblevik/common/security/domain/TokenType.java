/*
 * Names the three kinds of token the security code distinguishes.
 */
package io.oblevik.common.security.domain;

public enum TokenType {
    RUNTIME_REST_TOKEN,
    STUDIO_INTEGRATION_TOKEN,
    REFRESH_TOKEN
}
