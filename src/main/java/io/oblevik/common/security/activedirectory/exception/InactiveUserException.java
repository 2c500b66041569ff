/*
 * An AuthenticationException subtype that only passes its message on to the Spring Security base
 * class.
 */
package io.oblevik.common.security.activedirectory.exception;

import org.springframework.security.core.AuthenticationException;

public class InactiveUserException extends AuthenticationException
{
    public InactiveUserException(final String msg)
    {
        super(msg);
    }
}
