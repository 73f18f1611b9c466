// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client;

import java.util.List;

import lombok.Getter;

@Getter
public class TopicInfo {
    private final String name;
    private final int partitions;
    private final List<Integer> replicasPerPartition;

    public TopicInfo(String name, int partitions, List<Integer> replicasPerPartition) {
        this.name = name;
        this.partitions = partitions;
        this.replicasPerPartition = replicasPerPartition;
    }
}
