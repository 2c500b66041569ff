/*
 * Immutable pair of a success flag and a details text, with generated getters and constructor.
 */
package io.oblevik.common.security;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AuthResult {

    private final boolean success;

    private final String details;

}
