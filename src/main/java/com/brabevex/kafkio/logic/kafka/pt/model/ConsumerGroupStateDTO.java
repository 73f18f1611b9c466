/*
 * getValue returns the constant's name unchanged, such as "STABLE".
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

public enum ConsumerGroupStateDTO {
    UNKNOWN, PREPARING_REBALANCE, COMPLETING_REBALANCE, STABLE, DEAD, EMPTY;

    public String getValue() {
        return name();
    }
}
