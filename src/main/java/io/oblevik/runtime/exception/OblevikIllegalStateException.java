package io.oblevik.runtime.exception;

/**
 * Signals a state the code cannot go on from, such as a missing record.
 */
public class OblevikIllegalStateException extends OblevikRuntimeException {

    public OblevikIllegalStateException(String message) {
        super(message);
    }

}
