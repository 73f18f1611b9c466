/*
 * Resets the stored offsets of the selected connector once the user confirms. The action is
 * enabled by the canResetOffsets binding, and execute rechecks the selection, only logging a
 * warning when nothing is selected. The reset runs as a background task behind a progress mask;
 * failure is logged and shown in a dialog with the exception message, success as a short notice.
 * It extends ActionBase directly, so no delayed reload of the connector follows.
 */
package app.connector;

import ct.action.ActionBase;
import app.menu.Bindings2;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class ResetOffsetsAction extends ActionBase<ResetOffsetsAction> {

    /* ---------------- *
     * Attributes       *
     * ---------------- */

    private final KafkIoServices appContext;

    private final DialogHost alerts;

    private final ClusterContext clusterContext;


    /* ---------------- *
     * Methods          *
     * ---------------- */

    public ResetOffsetsAction(Node node, KafkIoServices appContext, ClusterContext clusterContext) {
        super(node);
        this.appContext = appContext;
        this.clusterContext = clusterContext;
        this.alerts = appContext.getDialogHost();
        executable.bind(Bindings2.canResetOffsets(appContext.getStateManager(), clusterContext));
    }

    @Override
    public void execute() {
        StreamDTO connector = appContext.getStateManager().connectorItemHolder(clusterContext).getOptional().orElse(null);
        if (connector != null) {
            // Cancel ends execute here without any call to Kafka Connect.
            if (alerts.confirm(getOwnerWindow(), Messages.get("Reset connector %0 offsets", connector.getConnectorName()),
                    Messages.get("Are you sure you want to reset the offsets for connector %0?", connector.getConnectorName()),
                    Messages.get("Reset Offsets"), Messages.get("Cancel"))) {
                // throwIfFailed converts a failed result into an exception so that onError, not
                // onSuccess, handles it.
                final BackgroundTask task = BackgroundTask.create(() -> appContext.getKafkaConnectWrapperService().resetConnectorOffsets(clusterContext, connector).throwIfFailed()
                ).onError(e -> {
                    log.error("A problem occurred when trying to reset the connector offsets", e);
                    alerts.showError(ButtonFactory.ownerOf(getOwnerNode()), Messages.get("Reset Connector Offsets"), Messages.get("Could not reset connector offsets:") + " " + ExceptionUtils.getMessage(e), e);
                }).onSuccess(a -> {
                    alerts.showMessage(String.format("%s", Messages.get("Connector offsets reset.")));
                });

                // The progress text is plain concatenation, not passed through Messages like the
                // dialog texts above.
                final String message = "Resetting connector offsets " + connector.getConnectorName() + "...";
                appContext.getMaskerService().withProgress(message, task);
            }
        } else {
            log.warn("No connector selected");
        }
    }
}
