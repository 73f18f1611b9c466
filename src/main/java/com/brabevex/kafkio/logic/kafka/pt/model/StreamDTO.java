/*
 * Immutable connector row; getConnectName and getConnectorName are aliases for the connect and
 * name getters, and the task counts are stored as given, not derived from a task list here.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import com.brabevex.kafkio.logic.kafka.client.ConnectorType;

import java.util.List;
import java.util.Map;

import lombok.Value;

/** A connector of a Kafka Connect cluster (connect) with its status and task counts. */
@Value
public class StreamDTO {
    String connect;
    String name;
    ConnectorType type;
    String connectorClass;
    List<String> topics;
    ConnectorStatusDTO status;
    Map<String, Object> config;
    int runningTasks;
    int pausedTasks;
    int failedTasks;
    int totalTasks;

    public String getConnectName() {
        return connect;
    }

    public String getConnectorName() {
        return name;
    }

    /**
     * Wraps only the connector's state.
     */
    @Value
    public static class ConnectorStatusDTO {
        ConnectorState state;
    }
}
