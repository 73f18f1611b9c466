/*
 * Unchecked; the caller supplies the whole message text.
 */
package com.brabevex.kafkio.logic.kafka.pt.exception;

public class SchemaNotFoundException extends RuntimeException {
    public SchemaNotFoundException(String message) {
        super(message);
    }
}
