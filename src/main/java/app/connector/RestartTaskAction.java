/*
 * Asks the user to confirm restarting one Kafka Connect task, then runs the restart as a
 * background task behind a mask on the action's node and reports the outcome in a dialog. The
 * constructor captures the node, the service hub, the cluster context and the connect, connector
 * and task identifiers, and execute reads all of them. Nothing happens when the confirmation is
 * declined.
 */
package app.connector;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.action.ActionBase;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class RestartTaskAction extends ActionBase<RestartTaskAction> {
    private final KafkIoServices controller;
    private final DialogHost dialogs;
    private final String connectName;
    private final String connectorName;
    private final Integer taskId;
    private final ClusterContext clusterContext;

    public RestartTaskAction(Node n, KafkIoServices controller, ClusterContext clusterContext, String connectName, String connectorName, Integer taskId) {
        super(n);
        this.controller = controller;
        this.clusterContext = clusterContext;
        // The dialog host is fetched once here and reused by the confirmation, error and info
        // calls in execute.
        this.dialogs = controller.getDialogService();
        this.connectName = connectName;
        this.connectorName = connectorName;
        this.taskId = taskId;
    }

    @Override
    public void execute() {
        // The returned flag gates the restart; the two message arguments fill %0 and %1 in order,
        // so task 2 of a connector named orders reads "restart task ID 2 for connector orders".
        boolean reset = dialogs.confirmWithLabels(
                ButtonFactory.ownerOf(getNode()),
                Messages.translate("Restart task")
                , Messages.translate("Are you sure you want to restart task ID %0 for connector %1?", taskId, connectorName)
                , Messages.translate("Restart Task")
                , Messages.translate("Cancel")
        );

        if (reset) {
            // throwIfFailed turns a failed service result into an exception inside the background
            // call, which is what sends a failure to onError instead of onSuccess.
            BackgroundTask task = BackgroundTask.create(()->controller.getKafkaConnectWrapperService().restartConnectorTask(clusterContext, connectName, connectorName, taskId).throwIfFailed())
                    .onError(error -> {
                        log.error("A problem occurred when trying to restart the connector task", error);
                        dialogs.showError(
                                ButtonFactory.ownerOf(getNode())
                                , Messages.translate("Restart Connector Task")
                                , Messages.translate("Could not restart connector task:") + " " + ExceptionUtils.getMessage(error)
                                , error
                        );
                    })
                    .onSuccess((v) -> {
                        dialogs.showInfo(String.format("%s", Messages.translate("Connector task restarted.")));
                    });

            // The mask is anchored to the node the action was built with; no connector refresh
            // follows here.
            controller.getMaskerService().runTask(getNode(), "Restarting connector task...", task);
        }
    }
}
