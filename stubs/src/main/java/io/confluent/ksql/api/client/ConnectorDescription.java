// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client;

import java.util.List;

/** A connector with the ksqlDB streams and tables over its topics, and the topics. */
public interface ConnectorDescription extends ConnectorInfo {
    List<String> sources();

    List<String> topics();
}
