/*
 * getValue gives the constant's own name, so the value text and the enum name always agree.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

/** Kafka's resource types that a binding can name. */
public enum ResourceTypeDTO {
    UNKNOWN, TOPIC, GROUP, CLUSTER, TRANSACTIONAL_ID, DELEGATION_TOKEN, USER;

    public String getValue() {
        return name();
    }
}
