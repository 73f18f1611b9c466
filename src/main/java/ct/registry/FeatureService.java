/*
 * Derives the set of optional features from the cluster's stored settings and from what the broker
 * reports. Each feature is tested on its own, and every call returns a new EnumSet.
 */
package ct.registry;

import com.brabevex.kafkio.logic.kafka.pt.model.ClusterFeature;
import com.brabevex.kafkio.model.cluster.ClusterProperties;
import com.google.common.base.Strings;

import java.util.EnumSet;
import java.util.Set;

import org.apache.kafka.common.acl.AclOperation;

/**
 * Works out what a cluster offers beyond plain topics: the services set up for it, and what the
 * broker lets this client do.
 */
public class FeatureService {

    /**
     * @param clusterOperations what this client may do on the cluster (null when the broker does not tell)
     * @param topicDeletion     the brokers' delete.topic.enable
     */
    public final Set<ClusterFeature> getFeatures(final ClusterProperties cluster, final Set<AclOperation> clusterOperations,
                                                 final boolean topicDeletion) {
        final Set<ClusterFeature> features = EnumSet.noneOf(ClusterFeature.class);
        final var registry = cluster.getConfluentSchemaRegistrySecurity();
        // Switching the registry on is not enough: without a URL the feature stays off.
        if (registry.isUseSchemaRegistry() && !Strings.isNullOrEmpty(registry.getUrl())) {
            features.add(ClusterFeature.SCHEMA_REGISTRY);
        }
        // ksqlDB and Connect count only when switched on and at least one security entry is
        // configured.
        if (cluster.getKsqlDb().isUse() && !cluster.getKsqlDb().getSecurities().isEmpty()) {
            features.add(ClusterFeature.KSQL_DB);
        }
        if (cluster.getConnect().isUse() && !cluster.getConnect().getSecurities().isEmpty()) {
            features.add(ClusterFeature.KAFKA_CONNECT);
        }
        // DESCRIBE and ALTER are checked separately, so ALTER alone yields editing without
        // viewing; a null set adds neither.
        if (clusterOperations != null && clusterOperations.contains(AclOperation.DESCRIBE)) {
            features.add(ClusterFeature.KAFKA_ACL_VIEW);
        }
        if (clusterOperations != null && clusterOperations.contains(AclOperation.ALTER)) {
            features.add(ClusterFeature.KAFKA_ACL_EDIT);
        }
        if (topicDeletion) {
            features.add(ClusterFeature.TOPIC_DELETION);
        }
        return features;
    }
}
