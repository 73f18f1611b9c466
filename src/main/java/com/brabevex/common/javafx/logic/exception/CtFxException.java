/*
 * A checked exception of this library, built from a message, a message and a cause, or a cause
 * alone.
 */
package com.brabevex.common.javafx.logic.exception;

public class CtFxException extends Exception {

	public CtFxException(String message) {
		super(message);
	}

	public CtFxException(String message, Throwable cause) {
		super(message, cause);
	}

	public CtFxException(Throwable cause) {
		super(cause);
	}
}
