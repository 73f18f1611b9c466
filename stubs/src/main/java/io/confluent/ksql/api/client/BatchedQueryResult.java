// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** All rows of a query, once it has completed. */
public abstract class BatchedQueryResult extends CompletableFuture<List<Row>> {
}
