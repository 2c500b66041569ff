package io.oblevik.common.domain;

import io.oblevik.runtime.exception.OblevikRuntimeException;

/**
 * Signals a failed use case. Unlike OblevikDomainException, it can wrap an underlying cause.
 */
public class OblevikUseCaseException extends OblevikRuntimeException {

    public OblevikUseCaseException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public OblevikUseCaseException(String msg) {
        super(msg);
    }

}
