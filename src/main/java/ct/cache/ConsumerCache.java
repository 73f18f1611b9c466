/*
 * Keeps each cluster's consumer groups in a list keyed by the context's id name, and a
 * selected-group holder per context object. Groups are matched by group id. Both a full store and
 * a single update re-point an existing selection at the new object with that id, or clear it when
 * the id is gone.
 */
package ct.cache;

import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConsumerCache {

    private final Map<String, ObservableList<ConsumerGroup>> consumersByClusterId = FXCollections.observableHashMap();
    private final Map<ClusterContext, ObservableHolder<ConsumerGroup>> selectedConsumerByContext = FXCollections.observableHashMap();

    synchronized public final ObservableList<ConsumerGroup> getConsumers(ClusterContext clusterContext) {
        return consumersByClusterId.computeIfAbsent(clusterContext.getIdName(), s -> FXCollections.observableArrayList());
    }

    synchronized public final void storeConsumers(ClusterContext clusterContext, Collection<ConsumerGroup> consumers) {
        Objects.requireNonNull(consumers);

        log.info("State-storing cluster consumers: {} / {}", clusterContext.getIdName(), clusterContext.hashCode());
        var cachedConsumers = getConsumers(clusterContext);
        cachedConsumers.setAll(consumers);

        // The selection is re-resolved against the list just replaced, so it never keeps pointing
        // at a stale object.
        refreshSelectedConsumer(clusterContext, cachedConsumers);

        log.info("Current size of {} consumers: {}", clusterContext.getIdName(), consumersByClusterId.size());
    }

    synchronized public final void updateConsumer(ClusterContext clusterContext, ConsumerGroup consumerDetails) {
        // A null group is logged and ignored, leaving both the list and the selection as they
        // were.
        if (consumerDetails == null) {
            log.warn("Cannot update null consumer for cluster: {} / {}", clusterContext.getIdName(), clusterContext.hashCode());
            return;
        }

        log.info("Updating cluster consumer: {} / {} / {}", clusterContext.getIdName(), consumerDetails.getGroupId(), clusterContext.hashCode());

        var cachedConsumers = getConsumers(clusterContext);
        // Finds the position of the first cached group with the same group id.
        var consumerIndex = IntStream
            .range(0, cachedConsumers.size())
            .filter(i -> cachedConsumers.get(i).getGroupId().equals(consumerDetails.getGroupId()))
            .findFirst();
        // An unknown group id is dropped, not appended, so this method never adds groups; only
        // matched replacements refresh the selection.
        if (consumerIndex.isPresent()) {
            cachedConsumers.set(consumerIndex.getAsInt(), consumerDetails);

            refreshSelectedConsumer(clusterContext, cachedConsumers);
        }
    }

    /**
     * Called only from storeConsumers and updateConsumer, so it runs under their lock. With no
     * selection it does nothing. For example, with "g1" selected, a new list holding a fresh "g1"
     * object makes that object the selection; a list without "g1" sets the selection to empty.
     */
    private void refreshSelectedConsumer(ClusterContext clusterContext, ObservableList<ConsumerGroup> cachedConsumers) {
        var selectedConsumerHolder = getSelectedConsumer(clusterContext);
        if (selectedConsumerHolder.presentProperty().get()) {
            var sameSelected = cachedConsumers
                .stream()
                .filter(c -> {
                    if(selectedConsumerHolder.getOptional().isEmpty()) return false;
                    return Objects.equals(c.getGroupId(), selectedConsumerHolder.getOptional().get().getGroupId());
                })
                .findFirst();
            if (sameSelected.isPresent()) selectConsumer(clusterContext, sameSelected.get());
            else selectConsumer(clusterContext, null);
        }
    }

    synchronized public final void clearConsumers(ClusterContext clusterContext) {
        var clusterConsumers = getConsumers(clusterContext);

        log.info("Clearing cluster consumers: {} / {}", clusterContext.getIdName(), clusterContext.hashCode());
        // Emptying before removal lets views bound to the old list see no groups; the next get
        // creates a new list.
        clusterConsumers.clear();
        consumersByClusterId.remove(clusterContext.getIdName());
        selectedConsumerByContext.remove(clusterContext);
    }

    synchronized public final ObservableHolder<ConsumerGroup> getSelectedConsumer(ClusterContext clusterContext) {
        return selectedConsumerByContext.computeIfAbsent(clusterContext, s -> ObservableHolder.create());
    }

    synchronized public final void selectConsumer(ClusterContext clusterContext, ConsumerGroup consumerDetails) {
        var selectedConsumerHolder = getSelectedConsumer(clusterContext);
        var newSelected = Optional.ofNullable(consumerDetails);
        // Only a held object equal to a non-null argument skips the set; null always ends up as an
        // empty Optional.
        if ((newSelected.isEmpty() && !selectedConsumerHolder.presentProperty().get()) ||
            (selectedConsumerHolder.getOptional().isEmpty() || !selectedConsumerHolder.getOptional().get().equals(consumerDetails)))
            selectedConsumerHolder.set(newSelected);
    }
}
