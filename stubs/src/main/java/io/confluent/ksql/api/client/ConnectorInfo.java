// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client;

/** A connector of the Connect cluster the ksqlDB server uses. */
public interface ConnectorInfo {
    String name();

    ConnectorType type();

    String className();

    String state();
}
