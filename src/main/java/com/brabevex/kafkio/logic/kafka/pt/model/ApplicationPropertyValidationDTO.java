/*
 * Immutable through Lombok's @Value; error is a boxed Boolean, so it may also be null.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Value;

/** The outcome of a connection test: an error flag, its message and cause (both null on success). */
@Value
public class ApplicationPropertyValidationDTO {
    Boolean error;
    String errorMessage;
    Throwable throwable;
}
