/*
 * Seven read modes: from or to an offset or timestamp, latest, earliest and tailing.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

/** Where reading a topic starts and which way it goes. */
public enum SearchType {
    FROM_OFFSET,
    TO_OFFSET,
    FROM_TIMESTAMP,
    TO_TIMESTAMP,
    LATEST,
    EARLIEST,
    TAILING
}
