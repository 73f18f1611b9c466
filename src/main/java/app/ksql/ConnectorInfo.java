/*
 * Holder, with Lombok getters, filled by KsqlApiClient.listConnectors from one listed connector
 * and its description; the sources and topics lists are stored as passed, without copying, so
 * whoever holds them can still change them.
 */
package app.ksql;

import com.brabevex.kafkio.logic.kafka.client.ConnectorType;

import java.util.List;

import lombok.Getter;

/** A connector as ksqlDB lists and describes it. */
@Getter
public class ConnectorInfo {
    private final String name;
    private final ConnectorType type;
    private final String className;
    private final String state;
    private final List<String> sources;
    private final List<String> topics;

    public ConnectorInfo(String name, ConnectorType type, String className, String state, List<String> sources, List<String> topics) {
        this.name = name;
        this.type = type;
        this.className = className;
        this.state = state;
        this.sources = sources;
        this.topics = topics;
    }
}
