/*
 * Gives the connect view its data from the cluster's shared state manager: connector and stream
 * lists, derived counts, and task rows for the selected connector. The counts are bindings over
 * the state manager's lists, so they recompute whenever those lists change. Selecting a connector
 * starts a ConnectorTasksLoader the first time that connector is seen. When the shared task list
 * changes, the rows are rebuilt by pairing each task with the currently selected connector. The
 * dialog methods start loaders bound to the given view, and the remaining methods delegate to the
 * state manager and clipboard manager.
 */
package com.brabevex.kafkio.gui.cluster.connect;

import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.connect.tabs.tasks.table.ConnectorTaskRow;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectorState;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.admin.ClusterFacade;
import app.load.ClusterListLoader;
import app.load.ConnectorTasksLoader;
import app.load.ConnectorsLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.LongBinding;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConnectViewModel extends BaseViewModel { // NOSONAR

    private final StringProperty searchText = new SimpleStringProperty();

    private final KafkIoServices appContext;

    // Counts shown in the header
    @Getter
    private final IntegerBinding connectorCount;
    @Getter
    private final LongBinding failedConnectorCount;
    @Getter
    private final IntegerBinding taskCount;

    @Getter
    private final ListProperty<ConnectorTaskRow> taskRows = new SimpleListProperty<>(
            FXCollections.observableArrayList());

    /**
     * The state manager's connector list for this cluster. Its size drives connectorCount.
     */
    private final ObservableList<ConnectDTO> connectors;
    private final ClusterFacade connectService;
    private final ClusterContext clusterContext;
    /**
     * Holds the connect and connector name pairs whose tasks have already been requested. It is
     * never cleared, so each connector triggers at most one load for the life of this view model.
     */
    private final Set<String> notifiedKeys = new HashSet<>();

    public ConnectViewModel(ConnectView view, ClusterContext clusterContext, KafkIoServices appContext) {

        this.appContext = Objects.requireNonNull(appContext);
        this.connectService = appContext.getKafkaWrapperService();
        this.clusterContext = clusterContext;

        connectors = appContext.getStateManager().getConnectors(clusterContext);
        // Bindings.size tracks additions and removals on the live list.
        connectorCount = Bindings.size(connectors);

        ObservableList<StreamDTO> streams = appContext.getStateManager().getConnectorItems(clusterContext);
        // The count depends only on the streams list itself. A stream whose status changes in
        // place is recounted only on the next list change.
        failedConnectorCount = Bindings.createLongBinding(
                () -> streams.stream()
                        .filter(stream -> ConnectorState.FAILED.equals(stream.getStatus().getState()))
                        .count(),
                streams);
        // Sum of failed task counts over all streams, e.g. streams with 2, 0 and 5 give 7.
        taskCount = Bindings.createIntegerBinding(
                () -> streams.stream().mapToInt(StreamDTO::getFailedTasks).sum(),
                streams);


        ObservableHolder<StreamDTO> selectedConnector = appContext.getStateManager().connectorItemHolder(clusterContext);
        // load the tasks of each connector once, on its first selection
        selectedConnector.addListener((observable, oldValue, newValue) -> {
            Optional<StreamDTO> selectedHolder = newValue;
            // A null Optional from the holder is ignored, as is an empty one.
            if (selectedHolder!=null) {

                if (selectedHolder.isPresent()) {
                    // The key joins the two names with no separator. For example, connect "c1" and
                    // connector "src" give "c1src".
                    String key = selectedHolder.get().getConnectName() + selectedHolder.get().getConnectorName();
                    if (!notifiedKeys.contains(key)) {
                        final StreamDTO t = selectedHolder.get();
                        ConnectorTasksLoader connectorTasksLoader = new ConnectorTasksLoader(view, appContext, clusterContext, t.getConnectName(), t.getConnectorName());
                        // The key is recorded only after reload() has been called, so a reload
                        // that throws leaves the connector eligible to be requested again.
                        connectorTasksLoader.reload();
                        notifiedKeys.add(key);

                    }
                }
            }
        });

        SimpleListProperty<TaskDTO> tasksProperty = appContext.getStateManager().connectorTasksProperty(clusterContext);
        // The listener rereads the list from the property instead of using newValue, so the rows
        // always reflect the property's current content.
        tasksProperty.addListener((observable, oldValue, newValue) -> {

            ObservableList<TaskDTO> taskDTOS = tasksProperty.get();

            // With no connector selected, the task change is ignored and the previous rows stay in
            // place.
            if (selectedConnector.presentProperty().get()) {
                final StreamDTO connector = selectedConnector.getOptional().get();
                final List<ConnectorTaskRow> collect = taskDTOS.stream()
                        .map(p -> new ConnectorTaskRow(connector, p))
                        .collect(Collectors.toList());
                // setAll replaces every row in one change, so listeners on taskRows see a single
                // update.
                taskRows.setAll(collect);
            }
        });

    }

    public final void openCreateDialog(ConnectView view) {
        // The loader is bound to the given view and reloads right away. Its results go through the
        // state manager, not through a return value.
        ConnectorsLoader connectorsLoader = new ConnectorsLoader(view, appContext, clusterContext);
        connectorsLoader.reload();

    }

    public final void openEditDialog(ConnectView view) {

        // Like openCreateDialog, this builds a new loader on each call and returns once reload()
        // has been started.
        ClusterListLoader dataLoader = new ClusterListLoader(view, appContext, clusterContext);
        dataLoader.reload();

    }

    /**
     * Returns the same state manager list that the failed and task counts are computed from.
     */
    public final ObservableList<StreamDTO> getConnectors() {
        return appContext.getStateManager().getConnectorItems(clusterContext);
    }

    public final void selectConnector(StreamDTO t) {
        // The selection lands in the state manager's holder, which fires the task-loading listener
        // registered in the constructor.
        appContext.getStateManager().selectConnectorItem(clusterContext, t);
    }

    /**
     * Copies the selected connector's name; false when no connector is selected.
     */
    public boolean copyConnectorName() {


        // Maps the selection to its connector name, or to null when nothing is selected. The
        // result is passed to the clipboard manager, whose answer is returned unchanged.
        final String connectorName = getSelectedConnector().getOptional().map(StreamDTO::getConnectorName).orElse(null);

        return appContext.getClipBoardManager().copyToClipboard(connectorName);
    }

    public final ObservableHolder<StreamDTO> getSelectedConnector() {

        // The state manager is asked for the holder on each call. The constructor's listeners are
        // registered on the holder returned there.
        return appContext.getStateManager().connectorItemHolder(clusterContext);
    }

}
