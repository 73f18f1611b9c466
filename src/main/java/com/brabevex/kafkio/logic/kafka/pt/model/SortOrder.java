/*
 * Ascending or descending order.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

public enum SortOrder {
    ASC, DESC
}
