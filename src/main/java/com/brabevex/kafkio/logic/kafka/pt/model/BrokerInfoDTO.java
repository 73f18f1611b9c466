/*
 * An immutable snapshot of cluster-wide counts built through the builder. The int and long fields
 * are 0 when the builder leaves them unset, while controllerId, controllerType and features stay
 * null.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Value;

/** Cluster-wide broker statistics for the overview and brokers screens. */
@Value
@Builder
public class BrokerInfoDTO {
    String clusterName;
    String kafkaVersion;
    int brokerCount;
    int liveBrokerCount;
    Integer controllerId;
    ControllerType controllerType;
    int topicCount;
    int partitionCount;
    int onlinePartitions;
    int offlinePartitions;
    int underReplicatedCount;
    int inSyncReplicaCount;
    int outOfSyncCount;
    long usedDiskBytes;
    long totalDiskBytes;
    Set<ClusterFeature> features;

    /** How the cluster's controller runs. */
    @Getter
    public enum ControllerType {
        KRAFT("KRaft"),
        ZOOKEEPER("ZooKeeper");

        /**
         * The label shown for each controller kind, read through the getDisplayName getter that
         * Lombok generates.
         */
        private final String displayName;

        ControllerType(String displayName) {
            this.displayName = displayName;
        }
    }
}
