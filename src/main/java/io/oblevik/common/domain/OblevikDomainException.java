/*
 * Domain exception that takes only a message, with no constructor for a cause.
 */
package io.oblevik.common.domain;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class OblevikDomainException extends OblevikRuntimeException {

    public OblevikDomainException(String msg) {
        super(msg);
    }

}
