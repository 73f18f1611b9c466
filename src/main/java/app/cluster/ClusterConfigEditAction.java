/*
 * Opens the cluster properties dialog, either blank for a new cluster or filled with the selected
 * cluster, then persists the result and updates the state manager's cluster list. In edit mode the
 * action follows the selection: onConnectionChanged rebinds the enabled state and both
 * disabled-reason texts whenever the selected cluster changes. In create mode no listener is
 * installed. execute saves through the config store before touching the list, so a failed save
 * leaves the list as it was.
 */
package app.cluster;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.properties.ClusterPropertiesView;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

import ct.action.ActionBase;
import ct.clusters.ClusterConfigStore;
import ct.ui.ConnectionBindings;
import ct.ui.DisabledReasonProvider;

@Slf4j
public class ClusterConfigEditAction extends ActionBase<ClusterConfigEditAction> implements DisabledReasonProvider {

    private final ClusterConfigStore clusterService;
    private final KafkIoServices services;
    private final DialogHost dialogs;
    private final boolean editExisting;
    /**
     * Text returned by getDisabledReason; it is empty with no selection and otherwise bound to a
     * connection-dependent message.
     */
    private final StringProperty unavailableText = new SimpleStringProperty("");
    private final StringProperty disconnectHintText = new SimpleStringProperty("");
    /**
     * Kept in a field because the selection property only holds a WeakChangeListener wrapper;
     * without this strong reference the listener could be garbage-collected and edit mode would
     * stop tracking the selection.
     */
    private ChangeListener<Optional<ClusterContext>> connectionListener;

    public ClusterConfigEditAction(Node owner, KafkIoServices services, ClusterConfigStore clusterService,
                                   boolean editExisting) {
        super(owner);
        this.services = services;
        this.clusterService = clusterService;
        this.dialogs = services.getDialogHost();
        this.editExisting = editExisting;

        if (editExisting) {
            // only disable if editing an existing config
            setExecutable(false);

            // Applies the state for a selection that already exists at construction, since the
            // listener added below only fires on later changes.
            if (services.getStateManager().selectedClusterProperty().get().isPresent()) {
                onConnectionChanged(services, services.getStateManager().selectedClusterProperty().get());
            }

            connectionListener = (g0, g1, g2) -> onConnectionChanged(services, (Optional<ClusterContext>) g2);
            services.getStateManager().selectedClusterProperty()
                .addListener(new WeakChangeListener<>(connectionListener));
        }
    }

    public ClusterConfigEditAction(Node owner, KafkIoServices appModel, ClusterConfigStore clusterConfigStore) {
        this(owner, appModel, clusterConfigStore, false);
    }

    private void onConnectionChanged(KafkIoServices services, Optional<ClusterContext> cluster) {
        // unbind in case of a prior call
        unavailableText.unbind();
        disconnectHintText.unbind();

        if (cluster.isEmpty()) {
            // disable the edit button
            executable.unbind();
            // A still-bound property cannot be set directly, which is why executable is unbound
            // before setExecutable and why the text properties are unbound before the set calls
            // below.
            setExecutable(false);

            unavailableText.set("");
            disconnectHintText.set("");
        } else {
            // only editable while disconnected
            executable.unbind();
            executable.bind(ConnectionBindings.whenConnected(services.getStateManager(), false));
            // Both texts come from the selected cluster's connection state, giving
            // getDisabledReason a long form and getCompactedReason a short form of the same hint.
            unavailableText.bind(ConnectionBindings.textWhileConnected(cluster.get(),
                Messages.get("not available while connected; disconnect first")));
            disconnectHintText.bind(ConnectionBindings.textWhileConnected(cluster.get(),
                Messages.get("disconnect first")));
        }
    }

    @Override
    public final ObservableStringValue getDisabledReason() {
        return unavailableText;
    }

    @Override
    public final ObservableStringValue getCompactedReason() {
        return disconnectHintText;
    }

    @Override
    public void execute() {
        Optional<ClusterContext> clusterContext;

        // Edit mode rereads the selection when the action runs; with nothing selected it logs and
        // takes the empty branch at the end.
        if (editExisting) {
            Optional<ClusterContext> connectedCluster = services.getStateManager().selectedClusterProperty().get();
            if (connectedCluster.isPresent()) {
                clusterContext = dialogs.showDialog(
                    services.getObjectFactory().create(this.getOwnerWindow(),
                        ClusterPropertiesView.class, connectedCluster.get(), services));
            } else {
                log.error("Attempting to edit cluster config, but no config selected...");
                clusterContext = Optional.empty();
            }
        } else {
            clusterContext = dialogs.showDialog(services.getObjectFactory()
                .create(this.getOwnerWindow(),
                    ClusterPropertiesView.class,
                    services));
        }

        // An empty result, from a cancelled dialog or from no selection, is only logged at debug
        // level.
        clusterContext.ifPresentOrElse((cluster) -> {
            try {
                // Persisting comes first; if it throws, the catch below skips both the status
                // message and the list update.
                clusterService.saveCluster(services.getPreferencesService()
                    .getCertificate().isAutoConnect(), cluster);

                dialogs.showStatus(String.format("%s", Messages.get("Saved cluster config")));

                if (editExisting) {
                    if (clusterContext.isPresent()) {
                        // The edited cluster replaces the list entry with the same getId; if no
                        // entry matches, the list stays unchanged even though the config was
                        // saved.
                        services.getStateManager().getClusters().stream()
                            .filter((c) -> c.getId()
                                .equals(clusterContext.get().getId()))
                            .findFirst()
                            .ifPresent((c) -> services.getStateManager().replaceCluster(c, clusterContext.get()));
                    }
                } else {
                    services.getStateManager().getClusters().add(cluster);
                }
            } catch (Exception e) {
                log.error("A problem occurred when trying to save the cluster configuration", e);

                dialogs.showError(ButtonFactory.windowOf(getOwner()),
                    Messages.get("Save Kafka Cluster"),
                    Messages.get("Error saving config file."), e);
            }
        }, () -> log.debug("Cluster config save cancelled."));
    }
}
