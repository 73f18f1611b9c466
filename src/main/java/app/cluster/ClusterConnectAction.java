package app.cluster;

import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.EventBusUtils;
import com.brabevex.kafkio.gui.KafkIoFrame;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.properties.ConnectionTester;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterMetrics;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

import ct.action.ActionBase;
import ct.stats.StatsEvents;
import app.result.Result;
import ct.ui.ConnectionBindings;

/**
 * Action handler for connecting/disconnecting from a cluster.
 */
@Slf4j
public class ClusterConnectAction extends ActionBase<ClusterConnectAction> {

    final KafkIoServices services;
    private final ClusterContext cluster;
    private ChangeListener<Optional<ClusterContext>> clusterListener;
    final boolean connect;

    private String actionLabel;
    private String progressText;

    /**
     * Creates an action that disconnects the parent of the given cluster.
     *
     * @param owner the parent window which invoked the action
     * @param services application context
     * @param cluster the cluster whose parent is disconnected
     */
    public ClusterConnectAction(KafkIoFrame owner, KafkIoServices services, ClusterContext cluster) {
        super(owner);
        // This constructor acts on the parent of the given cluster, never the argument itself. It
        // can only disconnect.
        this.cluster = cluster.getParent();
        this.services = services;
        connect = false; // disconnect cluster by default
        updateLabels(connect);
        // The target is fixed, so this stays enabled and never follows the selection.
        setExecutable(true);
    }

    /**
     * Creates a new action handler for connecting/disconnecting the selected cluster. Sets the labels used for the
     * action depending what action is desired.
     *
     * @param owner the parent window which invoked the action
     * @param services application context
     * @param connect true for connecting false for disconnecting
     */
    public ClusterConnectAction(Node owner, KafkIoServices services, boolean connect) {
        super(owner);
        this.cluster = null;
        this.services = services;
        this.connect = connect;

        updateLabels(connect);

        // disabled initially; update the state if there's a selected connection
        setExecutable(false);
        // The listener only fires on later changes, so the current selection is applied once here.
        if (services.getStateManager().selectedClusterProperty().get().isPresent()) {
            onConnectionChanged(services, services.getStateManager().selectedClusterProperty().get());
        }

        // listen for a new selection to set the state of the enabled property
        clusterListener = (g0, g1, g2) -> onConnectionChanged(services, (Optional<ClusterContext>) g2);
        // The property only holds a weak listener. The clusterListener field keeps the lambda
        // alive; without it, the listener could be collected and the enabled state would stop
        // updating.
        services.getStateManager().selectedClusterProperty().addListener(new WeakChangeListener<>(clusterListener));
    }

    private void updateLabels(boolean connect) {
        if (connect) {
            actionLabel = Messages.get("connect");
            progressText = Messages.get("Connecting to");
        } else {
            actionLabel = Messages.get("disconnect");
            progressText = Messages.get("Disconnecting from");
        }
    }

    private void onConnectionChanged(KafkIoServices services, Optional<ClusterContext> selectedCluster) {
        if (selectedCluster.isEmpty()) {
            // disable the connect button
            executable.unbind();
            // Unbind first, because setting a bound JavaFX property throws.
            setExecutable(false);
        } else {
            // enable depending on the connection state of the selected cluster
            executable.unbind();
            // A connect action is enabled only while not connected, and a disconnect action only
            // while connected.
            executable.bind(ConnectionBindings.whenConnected(services.getStateManager(), !connect));
        }
    }

    @Override
    public void execute() {
        Optional<ClusterContext> candidate;

        if (cluster != null) {
            // if a specific cluster was provided, apply action to that
            candidate = Optional.of(cluster);
        } else {
            // otherwise use the currently selected cluster (for the header controls)
            candidate = services.getStateManager().selectedClusterProperty().get();
        }

        if (candidate.isPresent()) {
            ClusterContext context = candidate.get();

            // confirm state change/disconnecting risks data loss/data already retrieved
            boolean actionConfirmed = (connect || services.getDialogHost().confirm(getOwnerWindow(),
                Messages.get("Disconnect from %0", context.getClusterProperties().getName()),
                Messages.get("Are you sure you want to disconnect; any retrieved data will be lost?"),
                Messages.get("Disconnect"), Messages.get("Cancel")));

            if (actionConfirmed) {
                log.debug("Attempting to {} to cluster: {}", actionLabel, candidate.get().getIdName());

                BackgroundTask task = new BackgroundTask() {
                    @Override
                    public Object call() throws Exception {
                        // A disconnect does no background work. All of its effects happen in
                        // onSuccess.
                        if (connect) {
                            ConnectionTester.testConnection(services, context);

                            fetchMetadata(context);
                        }

                        return null;
                    }
                };
                task.onFailure((Consumer<Exception>) e -> {
                    log.error(e.getMessage(), e);

                    ConnectionTester.showConnectionError(services, context, getOwner(), e);
                    // A failed connect marks the cluster as not connected and clears its caches,
                    // so no partial state remains.
                    context.successfulConnectProperty().set(false);

                    clearCachedData("failed connect" + e.getMessage(), context);
                });
                task.onSuccess((Consumer<Result>) result -> {
                    // Records the outcome: true after a connect, false after a disconnect.
                    context.successfulConnectProperty().set(connect);

                    // clear cached data on successful disconnect
                    if (!connect) {
                        clearCachedData("disconnect", context);

                        services.getDialogHost().showStatus(Messages.get("Disconnected from %0",
                            context.getClusterProperties().getName()));
                    } else {
                        services.getDialogHost().showStatus(Messages.get("Connected to %0",
                            context.getClusterProperties().getName()));
                    }
                });

                String s = progressText + " " + candidate.get().getClusterProperties().getName() + "...";
                services.getMaskerService().mask(s, task, true);
            }
        }
    }

    /**
     * This runs on the task's thread and blocks on describeCluster. Any exception propagates to
     * the task's onFailure.
     */
    private void fetchMetadata(ClusterContext context) throws Exception {
        // on successful connect, fetch the cluster metrics and publish them
        ClusterMetrics metrics = services.getKafkaStatisticsWrapperService().getStatistics(context).throwIfFailed().getValue();

        EventBusUtils.post(new StatsEvents.StatsUpdatedEvent(metrics));

        // get schema type for entity deserialisation
        services.getDeserializationService().loadSchemaType(context);
    }

    /**
     * This drops all per-cluster state held by the four services for this context.
     */
    private void clearCachedData(String s, ClusterContext context) {
        log.info("Clearing cached data for cluster ({}): {}", s, context.getClusterProperties().getName());

        // clear cached data
        services.getStatisticsService().clear(context);
        services.getAdminClientService().clear(context);
        services.getCtAdminClientService().clear(context);
        services.getDeserializationService().clear(context);
    }
}
