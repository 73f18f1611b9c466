// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client;

import lombok.Getter;

@Getter
public class StreamInfo {
    private final String name;
    private final String topic;
    private final String keyFormat;
    private final String valueFormat;
    private final boolean windowed;

    public StreamInfo(String name, String topic, String keyFormat, String valueFormat, boolean windowed) {
        this.name = name;
        this.topic = topic;
        this.keyFormat = keyFormat;
        this.valueFormat = valueFormat;
        this.windowed = windowed;
    }
}
