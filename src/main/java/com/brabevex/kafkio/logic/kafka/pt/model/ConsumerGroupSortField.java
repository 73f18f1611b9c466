/*
 * The name is the only sort key for consumer group lists.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

public enum ConsumerGroupSortField {
    NAME
}
