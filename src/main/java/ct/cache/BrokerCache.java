/*
 * Holds each cluster's broker list, keyed by the context's id name, and a selected-broker holder
 * keyed by the context object. Contexts with the same id name therefore share brokers but select
 * independently. Storing a new list carries an existing selection over to the new broker object
 * with the same id, or clears it.
 */
package ct.cache;

import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.testing.BrokerDetails;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BrokerCache {

    private final Map<String, ObservableList<BrokerDetails>> brokersByClusterId = FXCollections.observableHashMap();
    private final Map<ClusterContext, ObservableHolder<BrokerDetails>> selectedBrokerByContext = FXCollections.observableHashMap();

    synchronized public final ObservableList<BrokerDetails> getBrokers(ClusterContext clusterContext) {
        return brokersByClusterId.computeIfAbsent(clusterContext.getIdName(), s -> FXCollections.observableArrayList());
    }

    synchronized public final void storeBrokers(ClusterContext clusterContext, Collection<BrokerDetails> brokers) {
        Objects.requireNonNull(brokers);

        log.info("State-storing cluster brokers: {} / {}", clusterContext.getIdName(), clusterContext.hashCode());
        var cachedBrokers = getBrokers(clusterContext);
        cachedBrokers.setAll(brokers);

        var selectedBrokerHolder = getSelectedBroker(clusterContext);
        // Runs only when something is selected and matches on broker id, so a refreshed object for
        // broker 1 replaces the old one as the selection. A selected broker absent from the new
        // list is cleared through selectBroker(null).
        if (selectedBrokerHolder.presentProperty().get()) {
            var sameSelected = cachedBrokers
                .stream()
                .filter(b ->
                    Objects.equals(b.getBroker().getId(), selectedBrokerHolder.getOptional().get().getBroker().getId())
                )
                .findFirst();
            if(sameSelected.isPresent())
                selectBroker(clusterContext, sameSelected.get());
            else
                selectBroker(clusterContext, null);
        }

        // The logged size counts clusters in the map, not brokers.
        log.info("Current size of {} brokers: {}", clusterContext.getIdName(), brokersByClusterId.size());
    }

    synchronized public final void clearBrokers(ClusterContext clusterContext) {
        var clusterBrokers = getBrokers(clusterContext);
        
        log.info("Clearing cluster brokers: {} / {}", clusterContext.getIdName(), clusterContext.hashCode());
        // The list is emptied before its entry is removed so existing observers see no brokers;
        // the next get creates a new list.
        clusterBrokers.clear();
        brokersByClusterId.remove(clusterContext.getIdName());
        selectedBrokerByContext.remove(clusterContext);
    }
    
    synchronized public final ObservableHolder<BrokerDetails> getSelectedBroker(ClusterContext clusterContext) {
        return selectedBrokerByContext.computeIfAbsent(clusterContext, s -> ObservableHolder.create());
    }

    synchronized public final void selectBroker(ClusterContext clusterContext, BrokerDetails brokerDetails) {
        var selectedBrokerHolder = getSelectedBroker(clusterContext);
        // Sets the holder unless it already holds an object equal to the argument, so reselecting
        // the same broker fires no change; a null argument stores an empty Optional.
        if (selectedBrokerHolder.getOptional().isEmpty() || !selectedBrokerHolder.getOptional().get().equals(brokerDetails))
            selectedBrokerHolder.set(Optional.ofNullable(brokerDetails));
    }
}
