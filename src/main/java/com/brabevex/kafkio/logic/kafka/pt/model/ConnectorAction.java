/*
 * The three restart variants differ in which tasks also restart.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

/** What can be done to a running connector. */
public enum ConnectorAction {
    PAUSE,
    RESUME,
    STOP,
    RESTART,
    RESTART_ALL_TASKS,
    RESTART_FAILED_TASKS
}
