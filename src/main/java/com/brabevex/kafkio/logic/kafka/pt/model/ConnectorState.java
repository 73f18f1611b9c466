/*
 * getValue returns the constant's name unchanged, so TASK_FAILED gives "TASK_FAILED".
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

/** State of a connector as Kafka Connect reports it; TASK_FAILED is a running connector with a failed task. */
public enum ConnectorState {
    UNASSIGNED,
    RUNNING,
    PAUSED,
    STOPPED,
    FAILED,
    RESTARTING,
    TASK_FAILED;

    public String getValue() {
        return name();
    }
}
