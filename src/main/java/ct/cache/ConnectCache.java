/*
 * Caches Kafka Connect data per cluster as observable lists and properties: connect instances,
 * connectors, per-connector task lists and configs, one shared tasks property, and a
 * selected-connector holder per context. Selecting a connector points the tasks property at that
 * connector's task list, so a view bound to the property follows the selection. Store and update
 * calls keep the selection on the refreshed object with the same connect and name. clearConnectors
 * drops the per-connector entries of every cached connector before emptying the lists.
 */
package ct.cache;

import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConnectCache {

    /**
     * Lists and the task and config maps are keyed by cluster id name, plus connect and connector for
     * per-connector data. Only the selection is keyed by the context object.
     */
    private final Map<String, ObservableList<ConnectDTO>> connectDtosByClusterId = FXCollections.observableHashMap();
    private final Map<String, ObservableList<StreamDTO>> connectorsByClusterId = FXCollections.observableHashMap();
    /**
     * Uses the same connectorKey keys as the task map, so clearConnectors can remove both entries
     * with one key.
     */
    private final Map<String, ObjectProperty<Map<String, Object>>> connectorConfigs = FXCollections.observableHashMap();
    private final Map<String, ObservableList<TaskDTO>> taskDtosByConnector = FXCollections.observableHashMap();
    private final Map<String, SimpleListProperty<TaskDTO>> tasksByClusterId = FXCollections.observableHashMap();
    private final Map<ClusterContext, ObservableHolder<StreamDTO>> selectedConnectorByContext = FXCollections.observableHashMap();

    // Connect
    synchronized public final ObservableList<ConnectDTO> getConnectDtos(ClusterContext clusterContext) {
        return connectDtosByClusterId.computeIfAbsent(clusterContext.getIdName(), s -> FXCollections.observableArrayList());
    }

    synchronized public final void setConnectDtos(ClusterContext clusterContext, List<ConnectDTO> connectDtos) {
        getConnectDtos(clusterContext).setAll(connectDtos);
    }

    // Tasks
    private static String connectorKey(ClusterContext clusterContext, String connector, String type) {
        // selectConnector and clearConnectors pass a connector's connect second and its name
        // third, so setTaskDtos and setConnectorConfig must receive them in that order to reach
        // the same entries.
        return clusterContext.getIdName() + connector + type;
    }

    synchronized private ObservableList<TaskDTO> getTaskDtos(ClusterContext clusterContext, String connector, String type) {
        var key = connectorKey(clusterContext, connector, type);
        return taskDtosByConnector.computeIfAbsent(key, s -> FXCollections.observableArrayList());
    }

    synchronized public final void setTaskDtos(ClusterContext clusterContext, String connector, String type, List<TaskDTO> tasks) {
        // setAll keeps the same list object, so if this connector is selected, the tasks property,
        // which holds this very list, shows the new tasks without reselecting.
        getTaskDtos(clusterContext, connector, type).setAll(tasks);
    }

    /**
     * Keyed by id name only, so all contexts with that id name share one tasks property, and a
     * selection in any of them repoints it. Its initial list is an empty one tied to no connector.
     */
    synchronized public final SimpleListProperty<TaskDTO> getTasksProperty(ClusterContext clusterContext) {
        return tasksByClusterId.computeIfAbsent(
            clusterContext.getIdName(),
            s -> new SimpleListProperty<>(FXCollections.observableArrayList())
        );
    }

    // Connector config
    synchronized public final ObjectProperty<Map<String, Object>> getConnectorConfigProperty(ClusterContext clusterContext, String connector, String type) {
        var key = connectorKey(clusterContext, connector, type);
        // A config never set reads as an empty map; setConnectorConfig replaces the property's
        // value rather than changing that map.
        return connectorConfigs.computeIfAbsent(key, s -> new SimpleObjectProperty<>(new HashMap<>()));
    }

    synchronized public final void setConnectorConfig(ClusterContext clusterContext, String connector, String type, Map<String, Object> config) {
        getConnectorConfigProperty(clusterContext, connector, type).set(config);
    }

    // Connectors
    synchronized public final ObservableList<StreamDTO> getConnectors(ClusterContext clusterContext) {
        return connectorsByClusterId.computeIfAbsent(clusterContext.getIdName(), s -> FXCollections.observableArrayList());
    }

    synchronized public final void storeConnectors(ClusterContext clusterContext, Collection<StreamDTO> connectors) {
        Objects.requireNonNull(connectors);

        log.info("State-storing cluster connectors: {} / {}", clusterContext.getIdName(), clusterContext.hashCode());
        var cachedConnectors = getConnectors(clusterContext);
        // taken first: the table drops its selection when its rows are replaced
        var selected = getSelectedConnectorHolder(clusterContext).getOptional();
        cachedConnectors.setAll(connectors);

        // Re-points the selection at the refreshed object with the same connect and name, or clears
        // it.
        refreshSelectedConnector(clusterContext, cachedConnectors, selected);

        log.info("Current size of {} connectors: {}", clusterContext.getIdName(), connectorsByClusterId.size());
    }

    synchronized public final void updateConnector(ClusterContext clusterContext, StreamDTO connector) {
        Objects.requireNonNull(connector);
        log.info("Updating cluster connector: {} / {}", clusterContext.getIdName(), clusterContext.hashCode());

        var cachedConnectors = getConnectors(clusterContext);
        // Connectors are matched by connect and name together, not by equals. A match is replaced in
        // place and the selection refreshed. Otherwise the connector is appended and the selection
        // left alone.
        var connectorIndex = IntStream
            .range(0, cachedConnectors.size())
            .filter(i -> {
                if (cachedConnectors.get(i).getConnect().equals(connector.getConnect()) &&
                    cachedConnectors.get(i).getName().equals(connector.getName())) {
                    return true;
                }
                else return false;
            })
            .findFirst();
        if (connectorIndex.isPresent()) {
            var selected = getSelectedConnectorHolder(clusterContext).getOptional();
            // The selection is read before the set for the same reason as in storeConnectors.
            cachedConnectors.set(connectorIndex.getAsInt(), connector);
            refreshSelectedConnector(clusterContext, cachedConnectors, selected);

        } else {
            cachedConnectors.add(connector);
        }
    }

    /**
     * Not synchronized itself, but its only callers, storeConnectors and updateConnector, hold the
     * lock. An empty captured selection leaves everything unchanged, so storing never creates a
     * selection. For example, with connect "c1" and connector "s1" selected, the refreshed object
     * with that pair becomes the selection; if no such pair remains, the selection is cleared.
     */
    private void refreshSelectedConnector(ClusterContext clusterContext, ObservableList<StreamDTO> cachedConnectors,
                                          Optional<StreamDTO> selected) {
        if (selected.isPresent()) {
            var sameSelected = cachedConnectors
                .stream()
                .filter(t -> {
                    if (
                        selected.get().getConnect().equals(t.getConnect()) &&
                        selected.get().getName().equals(t.getName())
                    ) return true;
                    else return false;
                })
                .findFirst();
            if(sameSelected.isPresent()) selectConnector(clusterContext, sameSelected.get());
            else selectConnector(clusterContext, null);
        }
    }

    synchronized public final void removeConnector(ClusterContext clusterContext, StreamDTO connector) {
        getConnectors(clusterContext).remove(connector);

        var selectedConnectorHolder = getSelectedConnectorHolder(clusterContext);
        // Unlike updates, removal and this check use equals on the whole object rather than connect
        // and name.
        if (selectedConnectorHolder.presentProperty().get() && selectedConnectorHolder.getOptional().get().equals(connector))
            selectConnector(clusterContext, null);
    }

    synchronized public final void clearConnectors(ClusterContext clusterContext) {
        var clusterConnectors = getConnectors(clusterContext);

        log.info("Clearing cluster connectors: {} / {}", clusterContext.getIdName(), clusterContext.hashCode());
        clusterConnectors.forEach(connector -> {
            // Same key shape as selectConnector uses, connect then name, so the task list and
            // config of each connector still in the list are removed.
            var key = connectorKey(clusterContext, connector.getConnect(), connector.getName());
            taskDtosByConnector.remove(key);
            tasksByClusterId.remove(clusterContext.getIdName());
            connectorConfigs.remove(key);
        });
        // Emptying before removal lets views bound to the old list see no connectors.
        clusterConnectors.clear();
        connectDtosByClusterId.remove(clusterContext.getIdName());
        connectorsByClusterId.remove(clusterContext.getIdName());
        selectedConnectorByContext.remove(clusterContext);
    }

    synchronized public final ObservableHolder<StreamDTO> getSelectedConnectorHolder(ClusterContext clusterContext) {
        return selectedConnectorByContext.computeIfAbsent(clusterContext, s -> ObservableHolder.create());
    }

    synchronized public final void selectConnector(ClusterContext clusterContext, StreamDTO connector) {
        var selectedConnectorHolder = getSelectedConnectorHolder(clusterContext);
        var newSelected = Optional.ofNullable(connector);
        // The holder is left untouched only when it already holds an object equal to a non-null
        // argument. Every other case sets it, including null on an empty holder.
        if ((newSelected.isEmpty() && !selectedConnectorHolder.presentProperty().get()) ||
            (selectedConnectorHolder.getOptional().isEmpty() || !selectedConnectorHolder.getOptional().get().equals(connector))) {
            selectedConnectorHolder.set(newSelected);
            // Only a non-null connector repoints the tasks property, creating an empty task list
            // if none was set; deselecting leaves the property on the last connector's list.
            if (connector != null) {
                var connectorName = connector.getConnect();
                var connectorType = connector.getName();
                // connectorName holds the connect and connectorType the name, matching the
                // argument order connectorKey expects.
                var tasks = getTaskDtos(clusterContext, connectorName, connectorType);
                getTasksProperty(clusterContext).set(tasks);
            }
        }
    }
}
