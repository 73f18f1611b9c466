/*
 * A checked exception whose two constructors only pass the message, and the cause if there is one,
 * on to Exception.
 */
package com.brabevex.kafkio.logic.kafka.client;

/**
 * The failure a service call hands back inside a Result instead of throwing.
 */
public class KafkaException extends Exception {

	public KafkaException(String message) {
		super(message);
	}

	public KafkaException(String message, Throwable cause) {
		super(message, cause);
	}
}
