/*
 * Reloads one connector's details and task list from Kafka Connect in the background. Names come
 * either from the five-argument constructor, fixed for the life of the action, or from the current
 * selection read on every execute. The background task fetches the connector and, only when the
 * result holds a value, checks it for failure and lists its tasks, so a failed fetch or listing
 * reaches the error handler. It extends AbstractConnectorAction but does not itself call
 * refreshConnector.
 */
package app.connector;

import app.result.Result;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Objects;

import javafx.scene.Parent;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class RefreshConnectorAction extends AbstractConnectorAction<RefreshConnectorAction> {

    /* ---------------- *
     * Attributes       *
     * ---------------- */
    private final KafkIoServices appContext;

    private final DialogHost alerts;

    private final ClusterContext clusterContext;

    /**
     * Set by the five-argument constructor, or filled from the selection on each run when no
     * names were given.
     */
    private String connectorName;

    private String connectName;

    /**
     * True only after the five-argument constructor; it keeps execute from overwriting the names
     * with the selection.
     */
    private boolean namesGiven;


    /* ---------------- *
     * Methods          *
     * ---------------- */

    public RefreshConnectorAction(Parent parent, KafkIoServices appContext, ClusterContext clusterContext) {
        super(parent, appContext, clusterContext);
        this.appContext = appContext;
        this.clusterContext = clusterContext;
        this.alerts = appContext.getDialogHost();
    }

    public RefreshConnectorAction(Parent parent, KafkIoServices appContext, ClusterContext clusterContext, String connectName, String connectorName) {
        this(parent, appContext, clusterContext);
        // Both names must be non-null, because execute skips the refresh with only a warning when
        // either is null.
        Objects.requireNonNull(connectName);
        Objects.requireNonNull(connectorName);

        this.connectName = connectName;
        this.connectorName = connectorName;
        this.namesGiven = true;
    }

    @Override
    public void execute() {
        // Only names given at construction count as given; otherwise the selection is read on
        // every run.
        if (namesGiven) {
            // Connect and connector given in advance
        } else {
            StreamDTO connector = appContext.getStateManager().connectorItemHolder(clusterContext).getOptional().orElse(null);
            if (connector != null) {
                connectorName = connector.getConnectorName();
                connectName = connector.getConnectName();
            } else {
                // Clearing both names keeps names from an earlier run from being reused when
                // nothing is selected now.
                connectorName = null;
                connectName = null;
                log.warn("No connector found with name {} on connect {}", connectorName, connectName);
            }
        }

        // Both names are set here only when they were given at construction or a connector is
        // selected.
        if (connectName != null && connectorName != null) {
            final BackgroundTask task = BackgroundTask.create(() -> {
                final Result result = appContext.getKafkaConnectWrapperService().getConnector(clusterContext, connectName, connectorName);
                // A result whose value is null is returned without throwIfFailed or a task
                // listing, so it reaches onSuccess and the refreshed message still appears.
                if (result.getValue() != null) {
                    // The failure check comes before the task listing, so a failed fetch skips the
                    // listing and goes to onError.
                    result.throwIfFailed();
                    log.info("Refreshing connector info for connector {}", connectorName);
                    appContext.getKafkaConnectWrapperService().listConnectorTasks(clusterContext, connectName, connectorName).throwIfFailed();
                }
                return result;
            }).onError(e -> {
                log.error("A problem occurred when trying to refresh the connector", e);
                alerts.showError(ButtonFactory.ownerOf(getOwnerNode()), Messages.get("Refresh connector"), Messages.get("Could not refresh connector:") + " " + ExceptionUtils.getMessage(e), e);
            }).onSuccess(a -> {
                alerts.showMessage(String.format("%s", Messages.get("Refreshed 1 connector")));
            }).onFinally(() -> {
            });

            final String message = "Refreshing connector " + connectorName + "...";
            appContext.getMaskerService().withProgress(message, task);
        } else {
            log.warn("No connector selected");
        }
    }
}
