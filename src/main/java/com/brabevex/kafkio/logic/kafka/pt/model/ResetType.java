/*
 * Kinds of reset target: a given offset, the latest, the earliest, or a timestamp.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

public enum ResetType {
    OFFSET, LATEST, EARLIEST, TIMESTAMP
}
