/*
 * Wraps a cause in an unchecked exception, so it can pass through code that declares no throws
 * clause.
 */
package com.brabevex.common;

/**
 * Unchecked counterpart of CtFxException.
 */
public class CtError extends RuntimeException {

	public CtError(Throwable cause) {
		super(cause);
	}
}
