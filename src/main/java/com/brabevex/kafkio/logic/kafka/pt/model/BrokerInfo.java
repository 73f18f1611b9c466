/*
 * An immutable broker row built through the builder. getBrokerId and getName return id and host
 * under other names, so broker 1 on host b1 gives 1 and b1.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Builder;
import lombok.Value;

/**
 * One broker with the partitions it leads and the replicas it holds. A skew is the percentage by
 * which a count lies above (or below) the average over all brokers.
 */
@Value
@Builder
public class BrokerInfo {
    Integer id;
    String host;
    Integer port;
    Integer leaderCount;
    Integer replicaCount;
    Double leaderSkew;
    Double replicaSkew;

    public Integer getBrokerId() {
        return id;
    }

    public String getName() {
        return host;
    }
}
