/*
 * Restarts either all tasks or only the failed tasks of the connector currently selected in the
 * state manager for one cluster, after a confirmation dialog. The constructor binds the inherited
 * executable property to Bindings2.hasTasks, combined with hasFailedTasks in failed-only mode.
 * execute reads the selection at call time, confirms, then runs the restart in the background
 * behind a mask. Whether the restart fails or succeeds, the onFinally step calls the inherited
 * refreshConnector with the names of the connector that was restarted.
 */
package app.connector;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.menu.Bindings2;

import javafx.scene.Parent;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class RestartTasksAction extends AbstractConnectorAction<RestartTasksAction> {
    private final KafkIoServices controller;
    private final DialogHost dialogs;
    private final ClusterContext clusterContext;
    private final boolean failedOnly;

    public RestartTasksAction(Parent n, KafkIoServices controller, ClusterContext clusterContext, boolean failedOnly) {
        super(n,controller,clusterContext);
        this.controller = controller;
        this.clusterContext = clusterContext;
        this.dialogs = controller.getDialogService();
        if (failedOnly) {
            // In failed-only mode both bindings are joined with and, so executable is true only
            // when the selected connector has failed tasks and also has tasks at all.
            executable.bind(Bindings2.hasFailedTasks(controller.getStateManager(), clusterContext).and(Bindings2.hasTasks(controller.getStateManager(), clusterContext)));
        } else {
            executable.bind(Bindings2.hasTasks(controller.getStateManager(), clusterContext));
        }
        this.failedOnly = failedOnly;
    }

    @Override
    public void execute() {
        // The selection is read when the action runs, not when it is built, so the action applies
        // to whichever connector is selected at that moment; an empty holder yields null and leads
        // only to a warning.
        StreamDTO connector = controller.getStateManager().connectorItemHolder(clusterContext).getValue().orElse(null);

        if (connector != null) {
            // The title names the connector, and failedOnly chooses the question wording; the same
            // flag is passed to restartConnectorTasks, so the dialog and the request always agree.
            boolean reset = dialogs.confirmWithLabels(
                    getOwnerWindow()
                    , Messages.translate("Restart connector %0 tasks",connector.getConnectorName())
                    , failedOnly
                            ? Messages.translate("Are you sure you want to restart all failed tasks for connector %0?",connector.getConnectorName())
                            : Messages.translate("Are you sure you want to restart all tasks for connector %0?",connector.getConnectorName())
                    , Messages.translate("Restart Tasks")
                    , Messages.translate("Cancel")
            );

            if (reset) {
                // throwIfFailed converts a failed service result into an exception, routing it to
                // onError rather than onSuccess.
                BackgroundTask task = BackgroundTask.create(()->controller.getKafkaConnectWrapperService().restartConnectorTasks(clusterContext, connector, failedOnly).throwIfFailed())
                        .onError(error -> {
                            log.error("A problem occurred when trying to restart the connector tasks", error);
                            dialogs.showError(
                                    ButtonFactory.ownerOf(getNode())
                                    , Messages.translate("Restart Connector Tasks")
                                    , Messages.translate("Could not restart connector tasks:") + " " + ExceptionUtils.getMessage(error)
                                    , error
                            );
                        })
                        .onSuccess((v) -> {
                            dialogs.showInfo(String.format("%s", Messages.translate("Connector tasks restarted.")));
                        })
                        .onFinally(()->{
                            // Runs after either outcome, so the connector is reloaded even when
                            // the restart fails; it uses the connector captured before the dialog,
                            // not whatever is selected when the task finishes.
                            refreshConnector(connector.getConnectName(), connector.getConnectorName());
                        });
                String message = "Restarting connector Tasks " + connector.getConnectorName() + "...";
                // This runTask form takes no node, while the error dialog above is still owned by
                // the window of getNode().
                controller.getMaskerService().runTask(message, task);
            }
        } else {
            log.warn("No connector selected");
        }
    }
}
