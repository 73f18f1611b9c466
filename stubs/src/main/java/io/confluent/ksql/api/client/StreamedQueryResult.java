// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client;

import org.reactivestreams.Publisher;

/** The rows of a push query, delivered on demand until the query ends or the subscription is cancelled. */
public interface StreamedQueryResult extends Publisher<Row> {
    /**
     * Only queryID is declared here, while the library's StreamedQueryResult also gives
     * columnNames, columnTypes and a blocking poll.
     */
    String queryID();
}
