package io.oblevik.runtime.exception;

/**
 * Signals imported data that refers to something the system does not hold.
 */
public class ImportException extends OblevikRuntimeException {

    public ImportException(String message) {
        super(message);
    }

}
