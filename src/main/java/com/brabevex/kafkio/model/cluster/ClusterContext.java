/*
 * Holds one Kafka cluster's id and properties, plus runtime clients and a favourites service that
 * are kept out of JSON. The copy constructor makes a clone that shares all of these with its
 * parent, gets a fresh id, and mirrors the parent's connect flag through a JavaFX binding. Calling
 * cleanup releases that binding, and it shuts the favourites service down only for the parent.
 */
package com.brabevex.kafkio.model.cluster;

import com.brabevex.kafkio.gui.cluster.topic.favourites.TopicFavouritesService;
import com.brabevex.kafkio.logic.kafka.pt.connect.api.KafkaConnectClientApi;
import com.fasterxml.jackson.annotation.JsonIgnore;

import app.kafka.consume.PollConfig;
import ct.clusters.RegistryClient;

import io.confluent.ksql.api.client.Client;

import java.util.Map;
import java.util.UUID;

import javafx.beans.property.SimpleBooleanProperty;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ClusterContext {

    /**
     * Equality and hash code use only the id, so a clone never equals its parent.
     */
    @EqualsAndHashCode.Include
    private String id;
    private ClusterProperties clusterProperties;

    // transient fields
    /////////////////////////////////////////////////////////////////////////////////////////

    @JsonIgnore
    private PollConfig pollingSettings;

    @JsonIgnore
    private RegistryClient schemaRegistryClient;

    @JsonIgnore
    private Map<String, KafkaConnectClientApi> connectClients;

    @JsonIgnore
    private Map<String, Client> ksqldbClients;

    @JsonIgnore
    private TopicFavouritesService topicFavouriteService;

    @JsonIgnore
    final private SimpleBooleanProperty successfulConnect = new SimpleBooleanProperty();

    /**
     * No Lombok accessors, so the link is only exposed through isClone and getParent.
     */
    @JsonIgnore
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private ClusterContext parentClusterContext = null;

    public ClusterContext(ClusterContext parent) {
        // Only one level of cloning is allowed, so every clone's parent is a root context.
        if (parent.isClone()) {
            throw new IllegalStateException("Cannot clone ClusterContext from a clone");
        }
        // For a parent with id "abc" and name "prod", the clone's id becomes "abc:prod:" followed
        // by a new UUID.
        this.id = parent.getIdName() + ":" + UUID.randomUUID();
        this.parentClusterContext = parent;
        this.clusterProperties = parent.clusterProperties;

        this.pollingSettings = parent.pollingSettings;
        this.schemaRegistryClient = parent.schemaRegistryClient;
        this.connectClients = parent.connectClients;
        this.ksqldbClients = parent.ksqldbClients;
        // While bound, the clone's flag follows the parent's and cannot be set directly.
        this.successfulConnect.bind(parent.successfulConnect);
        this.topicFavouriteService = parent.topicFavouriteService;
    }

    public ClusterContext() {
        this.id = UUID.randomUUID().toString();
        clusterProperties = new ClusterProperties();
    }

    @JsonIgnore
    public String getIdName() {
        // With no properties, id "abc" yields "abc:".
        return this.id + ":" + (this.getClusterProperties() != null ? this.getClusterProperties().getName() : "");
    }

    @JsonIgnore
    public SimpleBooleanProperty successfulConnectProperty() {
        return this.successfulConnect;
    }

    @JsonIgnore
    public boolean hasSameId(ClusterContext clusterContext) {
        return this.getId().equals(clusterContext.getId());
    }

    @JsonIgnore
    public boolean isClone() {
        if (parentClusterContext != null) {
            return true;
        }
        return false;
    }

    @JsonIgnore
    public ClusterContext getParent() {
        if (parentClusterContext == null) {
            // A root returns itself, so callers always receive a non-clone context.
            return this;
        }
        return parentClusterContext;
    }

    @JsonIgnore
    public void cleanup() {
        // Clones share the parent's service, so only the parent shuts it down; a clone just drops
        // its reference.
        if (isClone() == false) {
            if (topicFavouriteService != null) {
                topicFavouriteService.cleanup();
            }
        }
        this.topicFavouriteService = null;
        successfulConnect.unbind();
    }
}
