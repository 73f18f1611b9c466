// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client.exception;

public class KsqlClientException extends RuntimeException {
    public KsqlClientException(String message) {
        super(message);
    }
}
