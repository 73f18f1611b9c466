/*
 * An action that deletes the selected ksqlDB connector after the user confirms. It is enabled only
 * while the bound selection holds a connector. When confirmed, execute runs the delete on a
 * background task handed to the masker service. The callback's reload runs after both failure and
 * success, so the caller's view is refreshed however the delete ends.
 */
package ct.connectoractions;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.ksql.ConnectorInfo;
import app.tasks.ResultCallback;
import ct.action.ActionBase;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class DeleteConnectorAction extends ActionBase<DeleteConnectorAction> {
    //~ Instance fields ..................................................................................................
    private final KafkIoServices viewFactory;

    private final DialogHost dialogHost;

    private final ResultCallback<ConnectorInfo, Void> onDeleted;

    private final ReadOnlyObjectProperty<ConnectorInfo> selectedConnector;

    private final ClusterContext clusterContext;

    private final String connectClusterName ;

    public DeleteConnectorAction(Node parent,
                                 KafkIoServices viewFactory,
                                 ResultCallback<ConnectorInfo, Void> onDeleted,
                                 ClusterContext clusterContext,
                                 String connectClusterName,
                                 ReadOnlyObjectProperty<ConnectorInfo> selectedConnector) {
        super(parent);
        this.viewFactory = viewFactory;
        this.onDeleted = onDeleted;
        this.clusterContext = clusterContext;
        this.dialogHost = viewFactory.getDialogService();
        this.connectClusterName = connectClusterName ;
        // Binding the enabled state to the selection being non-null disables the action while
        // nothing is selected.
        executable.bind(selectedConnector.isNotNull());
        this.selectedConnector = selectedConnector;
    }

    @Override
    public void execute() {
        if (selectedConnector != null) {
            // The name is read once here, so the dialog text, the task and the loading message all
            // name the same connector even if the selection changes while the dialog is open.
            var connectorName =  selectedConnector.get().getName() ;
            var confirmation = dialogHost.confirm(
                    getOwnerWindow(),
                    Messages.translate("Delete Connector %0", connectorName),
                    Messages.translate("Are you sure you want to delete connector %0?", connectorName),
                    Messages.translate("Delete"),
                    Messages.translate("Cancel") );
            if (confirmation) {
                // throwIfFailed turns a failed service result into an exception inside the task,
                // which sends it to the onError handler below rather than onSuccess.
                var task = BackgroundTask.create(() ->
                     viewFactory.getKsqlWrapperService().deleteConnector(clusterContext,
                             this.connectClusterName,
                             connectorName)
                             .throwIfFailed());
                task.onError(error -> {
                    log.error("A problem occurred when trying to delete the connector", error);
                    onDeleted.reload();
                    // The error dialog shows the translated prefix, then the exception's message,
                    // and passes the exception itself for detail.
                    dialogHost.showError(ButtonFactory.windowOf(getOwnerNode()),
                            Messages.translate("Delete Connector"),
                            Messages.translate("Could not delete connector:") + " " + ExceptionUtils.getMessage(error),
                            error);
                }).onSuccess(connectorInfo -> {
                    dialogHost.showNotification(String.format("%s", Messages.translate("Deleted connector."))) ;
                    onDeleted.reload();
                });
                var loadingMessage = "Deleting connector " + connectorName + "...";
                // Both handlers are attached before the task is passed to runMasked with the
                // loading message.
                viewFactory.getMaskerService().runMasked(loadingMessage, task);
            }
        } else {
            log.warn("No ksqlDB connector selected");
        }
    }
}
