/*
 * Thrown when the secret key a JWT token needs has not been configured.
 */
package io.oblevik.common.security.jwt;

import io.oblevik.common.exception.OblevikException;

public class JwtSecretKeyNotSpecifiedException extends OblevikException {
    public JwtSecretKeyNotSpecifiedException(String msg) {
        super(msg);
    }
}
