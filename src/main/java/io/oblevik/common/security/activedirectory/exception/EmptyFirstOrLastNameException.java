/*
 * An AuthenticationException subtype that only passes its message on to the Spring Security base
 * class.
 */
package io.oblevik.common.security.activedirectory.exception;

import org.springframework.security.core.AuthenticationException;

public class EmptyFirstOrLastNameException extends AuthenticationException
{
    public EmptyFirstOrLastNameException(final String msg)
    {
        super(msg);
    }
}
