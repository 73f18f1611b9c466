/*
 * Stops the selected connector after confirmation, enabled through the canStop binding. The stop
 * call runs in the background behind a progress mask; failure is logged and shown in a dialog with
 * the exception message, success as a short notice. After either outcome onFinally schedules,
 * through the base class, a reload of that connector one second later.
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
public class StopConnectorAction extends AbstractConnectorAction<StopConnectorAction> {

    /* ---------------- *
     * Attributes       *
     * ---------------- */
    private final KafkIoServices appContext;

    private final DialogHost alerts;

    private final ClusterContext clusterContext;


    /* ---------------- *
     * Methods          *
     * ---------------- */

    public StopConnectorAction(Parent parent, KafkIoServices appContext, ClusterContext clusterContext) {
        super(parent, appContext, clusterContext);
        this.appContext = appContext;
        this.clusterContext = clusterContext;
        this.alerts = appContext.getDialogHost();
        executable.bind(Bindings2.canStop(appContext.getStateManager(), clusterContext));
    }

    @Override
    public void execute() {
        StreamDTO connector = appContext.getStateManager().connectorItemHolder(clusterContext).getOptional().orElse(null);
        if (connector != null) {
            // Cancelling returns without a task, so no refresh is scheduled.
            if (alerts.confirm(getOwnerWindow(), Messages.get("Stop connector %0", connector.getConnectorName()),
                    Messages.get("Are you sure you want to stop connector %0?", connector.getConnectorName()),
                    Messages.get("Stop"), Messages.get("Cancel"))) {
                // A failed stop result throws through throwIfFailed and reaches onError instead of
                // onSuccess.
                final BackgroundTask task = BackgroundTask.create(() -> appContext.getKafkaConnectWrapperService().stopConnector(clusterContext, connector).throwIfFailed()
                ).onError(e -> {
                    log.error("A problem occurred when trying to stop the connector", e);
                    alerts.showError(ButtonFactory.ownerOf(getOwnerNode()), Messages.get("Stop Connector"), Messages.get("Could not stop connector:") + " " + ExceptionUtils.getMessage(e), e);
                }).onSuccess(a -> {
                    alerts.showMessage(String.format("%s", Messages.get("Connector stopped")));
                }).onFinally(() -> refreshConnector(connector.getConnectName(), connector.getConnectorName()));

                final String message = "Stopping connector " + connector.getConnectorName() + "...";
                appContext.getMaskerService().withProgress(message, task);
            }
        } else {
            log.warn("No connector selected");
        }
    }
}
