/*
 * Unchecked exception built on Spring's NestedRuntimeException, created from a message and
 * optionally a wrapped cause.
 */
package io.oblevik.common.exception;

import org.springframework.core.NestedRuntimeException;

public class OblevikException extends NestedRuntimeException {

	private static final long serialVersionUID = 8425515881783163016L;

	public OblevikException(String msg) {
		super(msg);
	}

	public OblevikException(String msg, Throwable cause) {
		super(msg, cause);
	}


}
