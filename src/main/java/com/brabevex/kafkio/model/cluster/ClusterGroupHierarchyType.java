/*
 * Each constant holds a localized title and the simple class name of its view; lookupFromClass
 * maps a view class back to its constant.
 */
package com.brabevex.kafkio.model.cluster;

import com.brabevex.common.javafx.logic.l10n.Messages;

import java.util.Arrays;

import javafx.scene.layout.Pane;

/**
 * Kinds of node in the cluster tree: the tree root, one root per cluster, and the cluster's views,
 * each named by the simple name of the view class a cluster tab shows for it.
 */
public enum ClusterGroupHierarchyType {

    NONE("", null),
    ROOT("Kafka Clusters", null),
    CLUSTER_ROOT("Cluster", null),
    OVERVIEW("Overview", "OverviewView"),
    BROKERS("Brokers", "BrokersView"),
    TOPICS("Topics", "TopicsView"),
    CONSUMERS("Consumers", "ConsumersView"),
    SCHEMA_REGISTRY("Schema Registry", "SchemaRegistryView"),
    KSQLDB("ksqlDB", "KsqlDbView"),
    KAFKA_CONNECT("Kafka Connect", "ConnectView"),
    ACL("ACL", "AclView");

    private final String title;
    private final String viewName;

    ClusterGroupHierarchyType(String title, String viewName) {
        // Messages.get runs once, when the enum class initializes, so each title keeps the
        // language active at that moment.
        this.title = Messages.get(title);
        this.viewName = viewName;
    }

    public String getTitle() {
        return title;
    }

    public boolean isClusterRoot() {
        return this == CLUSTER_ROOT;
    }

    public boolean isSchemaRegistry() {
        return this == SCHEMA_REGISTRY;
    }

    public boolean isKsqlDb() {
        return this == KSQLDB;
    }

    public boolean isKafkaConnect() {
        return this == KAFKA_CONNECT;
    }

    public boolean isAcl() {
        return this == ACL;
    }

    /** The kind whose view is of the given class; NONE for any other class. */
    public static ClusterGroupHierarchyType lookupFromClass(Class<? extends Pane> viewClass) {
        // Compares only simple names, so a class of that simple name in any package matches. NONE,
        // ROOT and CLUSTER_ROOT have no view name and are never matched; NONE is only the
        // fallback. Example: a class named TopicsView gives TOPICS.
        return Arrays.stream(values()).filter(t -> viewClass.getSimpleName().equals(t.viewName)).findFirst().orElse(NONE);
    }
}
