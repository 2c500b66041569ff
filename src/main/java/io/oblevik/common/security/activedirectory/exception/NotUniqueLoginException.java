/*
 * A final AuthenticationException subtype that only hands its message to the Spring Security base
 * class.
 */
package io.oblevik.common.security.activedirectory.exception;

import org.springframework.security.core.AuthenticationException;

public final class NotUniqueLoginException extends AuthenticationException
{
    public NotUniqueLoginException(final String msg)
    {
        super(msg);
    }
}
