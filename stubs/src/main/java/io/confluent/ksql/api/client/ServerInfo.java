// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client;

import lombok.Getter;

@Getter
public class ServerInfo {
    private final String serverVersion;
    private final String kafkaClusterId;
    private final String ksqlServiceId;

    public ServerInfo(String serverVersion, String kafkaClusterId, String ksqlServiceId) {
        this.serverVersion = serverVersion;
        this.kafkaClusterId = kafkaClusterId;
        this.ksqlServiceId = ksqlServiceId;
    }
}
