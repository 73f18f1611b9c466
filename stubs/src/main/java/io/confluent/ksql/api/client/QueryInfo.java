// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client;

import java.util.Optional;

import lombok.Getter;

@Getter
public class QueryInfo {
    public enum QueryType { PERSISTENT, PUSH }

    private final QueryType queryType;
    private final String id;
    private final String sql;
    private final Optional<String> sink;
    private final Optional<String> sinkTopic;

    public QueryInfo(QueryType queryType, String id, String sql, Optional<String> sink, Optional<String> sinkTopic) {
        this.queryType = queryType;
        this.id = id;
        this.sql = sql;
        this.sink = sink;
        this.sinkTopic = sinkTopic;
    }
}
