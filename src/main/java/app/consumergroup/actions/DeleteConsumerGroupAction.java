/*
 * Deletes the consumer group selected in a cluster once the user confirms. The name is read from
 * the state manager at execution time, and a confirmation dialog is shown. On approval, a
 * background task calls the Kafka wrapper service under the masker. Success clears the selection,
 * drops the group from the cached group list and shows a notification. Failure is logged and shown
 * as an error dialog. When nothing is selected, only a warning is logged.
 */
package app.consumergroup.actions;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.action.ActionBase;

import app.menu.Bindings2;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteConsumerGroupAction extends ActionBase<DeleteConsumerGroupAction> {
    private final KafkIoServices gui;
    private final DialogHost dialogs;
    private final ClusterContext cluster;

    public DeleteConsumerGroupAction(Node node, KafkIoServices gui, ClusterContext cluster) {
        super(node);
        this.gui = gui;
        this.cluster = cluster;
        this.dialogs = gui.getDialogHost();
        executable.bind(Bindings2.selectionBinding(gui.getStateManager(), cluster, false));
    }

    @Override
    public void execute() {
        var consumerGroup = gui.getStateManager().getConsumerGroupHolder(cluster).getOptional().orElse(null);
        if (consumerGroup != null) {
            var consumerGroupName = consumerGroup.getName();
            var confirmation = dialogs.confirm(
                    getOwnerWindow(),
                    Messages.translate("Delete consumer group %0", consumerGroupName),
                    Messages.translate("Are you sure you want to delete consumer group %0?", consumerGroupName),
                    Messages.translate("Delete"),
                    Messages.translate("Cancel"));

            if (confirmation) {
                var task = BackgroundTask
                        .of(() -> {
                            // The result passes through throwIfFailed before it is returned, so a
                            // failed deletion reaches the failure handler instead of the success
                            // handler.
                            return gui.getKafkaWrapperService()
                                    .deleteConsumerGroup(cluster, consumerGroupName)
                                    .throwIfFailed();
                        })
                        .onFailure(e -> {
                            log.error("A problem occurred when trying to delete consumer group", e);
                            dialogs.showError(ButtonFactory.windowOf(getNode()), Messages.translate("Delete consumer group"), Messages.translate("Could not delete consumer group."), e);
                        })
                        .onSuccess((_ignored) -> {
                            // The deleted group can no longer stay selected
                            gui.getStateManager().selectConsumerGroup(cluster, (ConsumerGroup) null);
                            // Removes the deleted group from the cluster's cached group list in
                            // place, without querying the cluster again.
                            gui.getStateManager().getConsumerGroups(cluster).removeIf(g -> g.getGroupId().equals(consumerGroupName));
                            dialogs.showNotification("%s".formatted(
                                    Messages.translate("Deleted consumer group.")
                            ));
                        });

                var maskerText = "Deleting consumer group %s...".formatted(consumerGroupName);
                // The masker runs the task and covers the UI with this text while it works; the
                // group name is formatted in directly, and the text itself is not translated.
                gui.getMaskerService().run(maskerText, task);
            }
        } else {
            log.warn("No consumer group selected");
        }
    }
}
