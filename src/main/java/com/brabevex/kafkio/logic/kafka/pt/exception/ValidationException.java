/*
 * Unchecked, carrying only the message the caller gives it.
 */
package com.brabevex.kafkio.logic.kafka.pt.exception;

public class ValidationException extends RuntimeException {
    public ValidationException(String message) {
        super(message);
    }
}
