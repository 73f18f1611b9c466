// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Only toJsonString is offered here, while the library's KsqlObject also reads and puts values by
 * field name.
 */
public final class KsqlObject {
    private final JsonNode node;

    public KsqlObject(JsonNode node) {
        this.node = node;
    }

    public String toJsonString() {
        return node.toString();
    }
}
