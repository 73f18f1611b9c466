/*
 * Five task states; TaskStatusDTO carries one of them.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

/** State of a connector task as Kafka Connect reports it. */
public enum TaskState {
    UNASSIGNED,
    RUNNING,
    PAUSED,
    FAILED,
    RESTARTING
}
