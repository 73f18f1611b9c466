/*
 * ClusterMetrics keeps this status next to lastError for each load.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

/** Whether the last statistics load reached the cluster. */
public enum ClusterStatus {
    ONLINE,
    OFFLINE
}
