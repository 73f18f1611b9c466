/*
 * Keeps a cluster's set of favourite topic names in step with one boolean property per topic name,
 * and writes the set into the cluster properties. Each property's listener adds or removes its
 * name in the sorted observable set. The set's listener sets the matching property and schedules a
 * save through UiTaskRunner, so toggling either side updates the other. A listener on the topic
 * list creates properties for newly added topics, seeded from the set, and drops the properties of
 * topics that were removed. Most methods synchronize on the service instance.
 */
package com.brabevex.kafkio.gui.cluster.topic.favourites;

import com.brabevex.common.javafx.logic.exception.CtFxException;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.collections.WeakListChangeListener;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import ct.clusters.ClusterConfigStore;
import ct.tasks.UiTaskRunner;

@Slf4j
public class TopicFavouritesService {

    /**
     * The getter hands out the live set, so callers who add or remove names fire the listener and
     * trigger a save.
     */
    @Getter
    private final ObservableSet<String> favourites = FXCollections.observableSet(new TreeSet<>());
    /**
     * WeakHashMap drops an entry once its name key is no longer strongly reachable elsewhere, so a
     * state can vanish without an explicit removal.
     */
    private final Map<String, BooleanProperty> favouriteStates = new WeakHashMap<>();
    private final ClusterContext              clusterContext;
    private final ClusterConfigStore          store;
    private final ObservableList<TopicInfo2>  topics;

    /**
     * The two-way sync ends after one round trip: if adding a name sets its property to true, the
     * property's add call finds the name already present and fires no further event.
     */
    private final SetChangeListener<String> favouritesChangeListener = change -> {
        String added   = change.getElementAdded();
        String removed = change.getElementRemoved();

        if (!Strings.isNullOrEmpty(added)) {
            propertyFor(added).set(true);
            UiTaskRunner.run(this::saveFavourites);
        }
        if (!Strings.isNullOrEmpty(removed)) {
            propertyFor(removed).set(false);
            UiTaskRunner.run(this::saveFavourites);
        }
    };

    /**
     * Holding the strong listener in a field keeps the weak wrapper's target alive for the
     * service's lifetime; without it the topic listener could be collected and stop firing.
     */
    private final ListChangeListener<TopicInfo2>     topicsChangeListener;
    private final WeakListChangeListener<TopicInfo2> weakTopicsChangeListener;


    public TopicFavouritesService(ClusterContext clusterContext, ObservableList<TopicInfo2> topics, List<String> initialFavourites, ClusterConfigStore clusterConfigStore) {
        this.topics         = topics;
        this.clusterContext = clusterContext;
        this.store          = clusterConfigStore;

        // Names are added before the set listener is registered, so loading the initial favourites
        // schedules no saves.
        if (initialFavourites != null) {
            this.favourites.addAll(initialFavourites);
        }

        if (!topics.isEmpty()) {
            for (var topic : topics) {
                propertyFor(topic.getName()).set(isFavourite(topic.getName()));
            }
        }

        topicsChangeListener = change -> {
            synchronized (this) {
                while (change.next()) {
                    // The set is rebuilt for each sub-change, so only a name added and removed in
                    // the same sub-change counts as re-added; replacing element 0 with a topic of
                    // the same name keeps its property.
                    var addedTopicNames = new HashSet<String>();
                    if (change.wasAdded()) {
                        // This must run before the removal step because it fills the names that
                        // the removal filter consults.
                        markAddedTopics(change, addedTopicNames);
                    }
                    if (change.wasRemoved()) {
                        // Topics re-added in the same change keep their state
                        forgetRemovedTopics(
                                change.getRemoved().stream()
                                                    .filter(topic -> !addedTopicNames.contains(topic.getName()))
                                        .toList()
                        );
                    }
                }
            }
        };
        weakTopicsChangeListener = new WeakListChangeListener<>(topicsChangeListener);
        topics.addListener(weakTopicsChangeListener);
        favourites.addListener(favouritesChangeListener);
    }

    private synchronized void markAddedTopics(ListChangeListener.Change<? extends TopicInfo2> change, Set<String> addedTopicNames) {
        for (var topic : change.getAddedSubList()) {
            propertyFor(topic.getName()).set(isFavourite(topic.getName()));
            addedTopicNames.add(topic.getName());
        }
    }

    /**
     * Only the property is dropped; the name stays in the favourites set, so a topic that returns
     * later is seeded as a favourite again.
     */
    private synchronized void forgetRemovedTopics(List<? extends TopicInfo2> removedButNotAdded) {
        for (var topic : removedButNotAdded) {
            if (favouriteStates.get(topic.getName()) != null) {
                log.debug("Removing topic from favourites: {}", topic.getName());
                favouriteStates.remove(topic.getName());
            }
        }
    }

    /**
     * Replaces the stored topic list with the whole current set, so several queued saves end in
     * the same result; failures are logged and not rethrown.
     */
    private synchronized void saveFavourites() {
        try {
            var clusterProperties = clusterContext.getClusterProperties();
            var savedFavourites   = clusterProperties.getFavourites().getTopics();
            savedFavourites.clear();
            savedFavourites.addAll(favourites);
            log.info("Saving {} favourites for {}", favourites.size(), clusterContext.getIdName());
            store.loadDefaultClusters();
        } catch (CtFxException e) {
            log.error("Couldn't save favourite: {}", e.getMessage(), e);
        }
    }

    public final synchronized void clearFavourites() {
        // Clear all properties
        log.info("Clearing all favourites for {}", clusterContext.getIdName());
        // The set listener is detached so that clearing each property does not schedule one save
        // per name; a single save is queued instead.
        favourites.removeListener(favouritesChangeListener);
        // Iterating a copy is needed because each set(false) removes the name from the TreeSet,
        // whose iterator would otherwise throw ConcurrentModificationException.
        for (String fav : favourites.toArray(String[]::new)) {
            propertyFor(fav).set(false);
        }
        UiTaskRunner.run(this::saveFavourites);
        favourites.clear();
        favourites.addListener(favouritesChangeListener);
    }

    /**
     * With allowMissing, an unknown name gets a freshly created property after a warning;
     * otherwise the lookup fails with the current counts.
     */
    public final synchronized BooleanProperty favouriteProperty(String item, boolean allowMissing) {
        var property = favouriteStates.get(item);
        if (property == null && !allowMissing) {
            throw new IllegalStateException("No favourite state set for item: " + item + "; favourites found: " + favourites.size() + ", states found: " + favouriteStates.size());
        }
        if (property == null) {
            log.warn("No favourite state set for item: {}; favourites found: {}, states found: {}", item, favourites.size(), favouriteStates.size());
            return propertyFor(item);
        }
        return property;
    }

    private synchronized BooleanProperty propertyFor(String item) {
        // A new property starts false; its listener captures the name and mirrors every later
        // change into the favourites set.
        return favouriteStates.computeIfAbsent(item, s -> {
            var property = new SimpleBooleanProperty();
            property.addListener((obs, was, updated) -> {
                synchronized (this) {
                    if (updated) {
                        favourites.add(item);
                    } else {
                        favourites.remove(item);
                    }
                }
            });
            return property;
        });
    }

    private synchronized boolean isFavourite(String topicName) {
        return favourites.contains(topicName);
    }

    public final synchronized void removeFavourite(String topicName) {
        // The set listener then sets the topic's property to false and schedules a save.
        favourites.remove(topicName);
    }

    public final void cleanup() {
        log.info("Cleaning up TopicFavouritesService for {}", clusterContext.getIdName());
        // Clones return early and keep both listeners and all state attached.
        if (clusterContext.isClone()) {
            log.info("Skipping cleanup of TopicFavouritesService for clone {}", clusterContext.getIdName());
            return;
        }
        topics.removeListener(weakTopicsChangeListener);
        favourites.removeListener(favouritesChangeListener);
        favourites.clear();
        favouriteStates.clear();
    }

}
