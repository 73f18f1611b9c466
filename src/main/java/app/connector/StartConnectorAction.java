/*
 * Starts or resumes the selected connector: the confirmation dialog names both, and the background
 * call is resumeConnector. Enabling follows the canStart binding with true as its third argument.
 * The call runs behind a progress mask, and onFinally asks the base class to reload that connector
 * one second later whether the call succeeded or failed.
 */
package app.connector;

import app.menu.Bindings2;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.scene.Parent;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class StartConnectorAction extends AbstractConnectorAction<StartConnectorAction> {

    /* ---------------- *
     * Attributes       *
     * ---------------- */
    private final KafkIoServices appContext;

    private final DialogHost alerts;

    private final ClusterContext clusterContext;


    /* ---------------- *
     * Methods          *
     * ---------------- */

    public StartConnectorAction(Parent parent, KafkIoServices appContext, ClusterContext clusterContext) {
        super(parent, appContext, clusterContext);
        this.appContext = appContext;
        this.clusterContext = clusterContext;
        this.alerts = appContext.getDialogHost();
        executable.bind(Bindings2.canStart(appContext.getStateManager(), clusterContext, true));
    }

    @Override
    public void execute() {
        StreamDTO connector = appContext.getStateManager().connectorItemHolder(clusterContext).getOptional().orElse(null);
        if (connector != null) {
            // Cancelling returns without a task, so no refresh is scheduled.
            if (alerts.confirm(getOwnerWindow(), Messages.get("Start/resume connector %0", connector.getConnectorName()),
                    Messages.get("Are you sure you want to start or resume connector %0?", connector.getConnectorName()),
                    Messages.get("Yes"), Messages.get("Cancel"))) {
                // throwIfFailed makes a failed resume throw, so the error handler runs instead of
                // the success message.
                final BackgroundTask task = BackgroundTask.create(() -> appContext.getKafkaConnectWrapperService().resumeConnector(clusterContext, connector).throwIfFailed()
                ).onError(e -> {
                    log.error("A problem occurred when trying to start the connector", e);
                    alerts.showError(ButtonFactory.ownerOf(getOwnerNode()), Messages.get("Start/resume connector"), Messages.get("Could not start/resume connector:") + " " + ExceptionUtils.getMessage(e), e);
                }).onSuccess(a -> {
                    alerts.showMessage(String.format("%s", Messages.get("Connector started/resumed")));
                }).onFinally(() -> refreshConnector(connector.getConnectName(), connector.getConnectorName()));

                final String message = "Starting/resuming connector " + connector.getConnectorName() + "...";
                appContext.getMaskerService().withProgress(message, task);
            }
        } else {
            log.warn("No connector selected");
        }
    }
}
