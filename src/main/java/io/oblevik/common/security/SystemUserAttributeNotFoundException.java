/*
 * Signals during authentication that a required user attribute is missing, carrying only a
 * message.
 */
package io.oblevik.common.security;

import org.springframework.security.core.AuthenticationException;

public class SystemUserAttributeNotFoundException extends AuthenticationException {
    public SystemUserAttributeNotFoundException(String msg) {
        super(msg);
    }
}
