/*
 * Keeps per-cluster observable topic lists, per-topic settings lists and per-context selection
 * holders, so views can bind to lists that loaders refill in place. All public methods synchronize
 * on the cache, and every change to a cluster's topic list ends with refreshSelectedTopics, which
 * repoints or clears selections. Lists are created lazily on first request and returned as the
 * same instance until cleared.
 */
package ct.cache;

import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterRef;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.extern.slf4j.Slf4j;

/**
 * The topics of each cluster and the settings of each topic. Lists are keyed by the parent's id
 * name, so a cluster and its clones (the views) share them; the selection is per context object.
 */
@Slf4j
public class TopicNodeCache {

    private final Map<String, ObservableList<TopicInfo2>> topicsByClusterId = FXCollections.observableHashMap();
    private final Map<String, ObservableList<ClusterRef>> configsByTopicKey = FXCollections.observableHashMap();
    private final Map<ClusterContext, ObservableHolder<TopicInfo2>> selectedTopicByContext = FXCollections.observableHashMap();

    private static String clusterKey(ClusterContext clusterContext) {
        // Keyed through getParent, so every context with the same parent shares one topic list.
        return clusterContext.getParent().getIdName();
    }

    private static String topicKey(ClusterContext clusterContext, String topic) {
        // Example: parent id name local and topic orders give local/orders; clearPartitions relies
        // on this prefix shape.
        return clusterKey(clusterContext) + "/" + topic;
    }

    synchronized public final ObservableList<TopicInfo2> getTopicNodes(ClusterContext clusterContext) {
        // Creates an empty list on first call so a view can bind before any load; the same
        // instance is returned until a non-clone clears it.
        return topicsByClusterId.computeIfAbsent(clusterKey(clusterContext), s -> FXCollections.observableArrayList());
    }

    synchronized public final void setTopicNodes(ClusterContext clusterContext, Collection<TopicInfo2> topics) {
        Objects.requireNonNull(topics);
        log.info("State-storing cluster topics: {} / {}", clusterContext.getIdName(), topics.size());
        // setAll refills the existing list, keeping bindings to it live.
        getTopicNodes(clusterContext).setAll(topics);
        refreshSelectedTopics(clusterContext);
    }

    /** Replaces the topic of the same name, or adds it when it is new. */
    synchronized public final void addTopicNode(ClusterContext clusterContext, TopicInfo2 topic) {
        var topics = getTopicNodes(clusterContext);
        // Matching is by name; replacing in place keeps the topic's row position.
        var index = indexOf(topics, topic.getName());
        if (index.isPresent()) {
            topics.set(index.getAsInt(), topic);
        } else {
            topics.add(topic);
        }
        refreshSelectedTopics(clusterContext);
    }

    synchronized public final void removeTopicNode(ClusterContext clusterContext, TopicInfo2 topic) {
        removeTopicNodeNamed(clusterContext, topic.getName());
    }

    synchronized public final void removeTopicNodeNamed(ClusterContext clusterContext, String name) {
        var topics = getTopicNodes(clusterContext);
        // topics::remove binds to remove(int) here, removing by position; the topic's settings
        // list is dropped with it. An unknown name changes no list but still runs the refresh.
        indexOf(topics, name).ifPresent(topics::remove);
        configsByTopicKey.remove(topicKey(clusterContext, name));
        refreshSelectedTopics(clusterContext);
    }

    private static OptionalInt indexOf(List<TopicInfo2> topics, String name) {
        return IntStream.range(0, topics.size()).filter(i -> topics.get(i).getName().equals(name)).findFirst();
    }

    /**
     * Callers hold the lock. Every selection of the cluster moves to the topic of the same name in
     * the list, or is cleared when that name is gone.
     */
    private void refreshSelectedTopics(ClusterContext clusterContext) {
        var topics = getTopicNodes(clusterContext);
        // a copy: listeners of a holder may ask for holders of other contexts
        Map.copyOf(selectedTopicByContext).forEach((context, holder) -> {
            // Only selections whose context shares this cluster key and that hold a topic are
            // touched.
            if (clusterKey(context).equals(clusterKey(clusterContext)) && holder.getOptional().isPresent()) {
                var name = holder.getOptional().get().getName();
                var same = indexOf(topics, name);
                var topic = same.isPresent() ? topics.get(same.getAsInt()) : null;
                // TopicInfo2 compares by value, so a reloaded but unchanged topic does not set the
                // holder again. Example: if orders is selected and the new list lacks it, the
                // holder becomes empty.
                if (!Objects.equals(topic, holder.getOptional().get())) {
                    holder.set(Optional.ofNullable(topic));
                }
            }
        });
    }

    synchronized public final ObservableHolder<TopicInfo2> getTopicNodeHolder(ClusterContext clusterContext) {
        // Each context object gets its own holder, even when it shares a cluster key with others.
        return selectedTopicByContext.computeIfAbsent(clusterContext, s -> ObservableHolder.create());
    }

    /** The settings of the topic, as last loaded. */
    synchronized public final ObservableList<ClusterRef> getPartitions(ClusterContext clusterContext, TopicInfo2 topic) {
        // Keyed by cluster and topic name, so a topic recreated under the same name sees the old
        // list until it is removed.
        return configsByTopicKey.computeIfAbsent(topicKey(clusterContext, topic.getName()), s -> FXCollections.observableArrayList());
    }

    synchronized public final void setPartitions(ClusterContext clusterContext, TopicInfo2 topic, List<ClusterRef> configs) {
        getPartitions(clusterContext, topic).setAll(configs);
    }

    /** Drops the settings kept for the topic. */
    synchronized public final void removePartitionNode(ClusterContext clusterContext, TopicInfo2 topic) {
        configsByTopicKey.remove(topicKey(clusterContext, topic.getName()));
    }

    synchronized public final void clearTopicNodes(ClusterContext clusterContext) {
        log.info("Clearing cluster topics: {} / {}", clusterContext.getIdName(), clusterContext.hashCode());
        // The context's selection holder is always dropped, but the shared topic list only when
        // the context is not a clone, so closing a clone leaves the cluster's list intact.
        selectedTopicByContext.remove(clusterContext);
        if (!clusterContext.isClone()) {
            var topics = topicsByClusterId.remove(clusterKey(clusterContext));
            if (topics != null) {
                // Clearing the removed list empties views still bound to it; a later getTopicNodes
                // creates a new list.
                topics.clear();
            }
        }
    }

    synchronized public final void clearPartitions(ClusterContext clusterContext) {
        var prefix = clusterKey(clusterContext) + "/";
        // Drops every settings list of the cluster by the key prefix built in topicKey.
        configsByTopicKey.keySet().removeIf(key -> key.startsWith(prefix));
    }
}
