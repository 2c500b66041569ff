package io.oblevik.runtime.exception;

/**
 * Unchecked base of the product's own exceptions; the cause is kept when given.
 */
public class OblevikRuntimeException extends RuntimeException {

    public OblevikRuntimeException(String message) {
        super(message);
    }

    public OblevikRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
