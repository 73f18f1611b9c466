/*
 * Unchecked; the message passes unchanged to RuntimeException.
 */
package com.brabevex.kafkio.logic.kafka.pt.exception;

public class TopicNotFoundException extends RuntimeException {
    public TopicNotFoundException(String message) {
        super(message);
    }
}
