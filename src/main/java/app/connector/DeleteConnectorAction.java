/*
 * Deletes the selected Kafka Connect connector after the user confirms. The action is enabled only
 * while a connector is selected, and execute still checks the selection, only logging a warning
 * when none is found. The delete runs as a background task behind a progress mask: failure is
 * logged and shown in a dialog, success as a short message. It extends ActionBase directly, so no
 * delayed reload of the connector follows.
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
public class DeleteConnectorAction extends ActionBase<DeleteConnectorAction> {

    /* ---------------- *
     * Attributes       *
     * ---------------- */

    private final KafkIoServices appContext;

    private final DialogHost alerts;

    private final ClusterContext clusterContext;


    /* ---------------- *
     * Methods          *
     * ---------------- */

    public DeleteConnectorAction(Node node, KafkIoServices appContext, ClusterContext clusterContext) {
        super(node);
        this.appContext = appContext;
        this.clusterContext = clusterContext;
        this.alerts = appContext.getDialogHost();
        executable.bind(Bindings2.connectorSelected(appContext.getStateManager(), clusterContext));
    }

    @Override
    public void execute() {
        StreamDTO connector = appContext.getStateManager().connectorItemHolder(clusterContext).getOptional().orElse(null);
        if (connector != null) {
            // The name is read once and reused for both dialog texts and the progress message.
            final String connectorName = connector.getConnectorName();
            // Choosing Cancel ends execute with no task created.
            if (alerts.confirm(getOwnerWindow(), Messages.get("Delete connector %0", connectorName),
                    Messages.get("Are you sure you want to delete connector %0?", connectorName),
                    Messages.get("Delete"), Messages.get("Cancel"))) {
                // throwIfFailed makes a failed service result throw, so BackgroundTask reports it
                // through onError rather than onSuccess.
                final BackgroundTask task = BackgroundTask.create(() -> appContext.getKafkaConnectWrapperService().deleteConnector(clusterContext, connector).throwIfFailed()
                ).onError(e -> {
                    log.error("A problem occurred when trying to delete the connector", e);
                    alerts.showError(ButtonFactory.ownerOf(getOwnerNode()), Messages.get("Delete Connector"), Messages.get("Could not delete connector:") + " " + ExceptionUtils.getMessage(e), e);
                }).onSuccess(a -> {
                    alerts.showMessage(String.format("%s", Messages.get("Deleted connector.")));
                });

                final String message = "Deleting connector " + connectorName + "...";
                appContext.getMaskerService().withProgress(message, task);
            }
        } else {
            log.warn("No connector selected");
        }
    }
}
