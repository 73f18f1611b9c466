// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client;

public interface ConnectorType {
    enum Type { SOURCE, SINK, UNKNOWN }

    Type getType();
}
