/*
 * Asks for confirmation, then deletes the selected consumer group's committed offsets for one
 * topic. The group name comes from the current selection and the topic from the constructor. On
 * confirmation, both are handed to DeleteConsumerOffsetsTask, which performs the deletion and
 * reports back. With no selection, it only logs a warning.
 */
package app.consumergroup.actions;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.consumer.offsetreset.ConsumerOffsetResetDialogView;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.action.ActionBase;

import java.util.HashMap;
import java.util.Map;

import app.consumergroup.tasks.DeleteConsumerOffsetsTask;
import app.menu.Bindings2;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteConsumerOffsetsAction extends ActionBase<DeleteConsumerOffsetsAction> {
    private final KafkIoServices gui;
    private final DialogHost dialogs;
    private final String group;
    private final String topic;
    private final ClusterContext cluster;
    private final Map<String, ConsumerOffsetResetDialogView> openDialogs = new HashMap<>();

    public DeleteConsumerOffsetsAction(Node node, KafkIoServices gui, ClusterContext cluster, String group, String topic) {
        super(node);
        this.gui = gui;
        this.cluster = cluster;
        this.dialogs = gui.getDialogHost();
        this.group = group;
        this.topic = topic;
        executable.bind(Bindings2.selectionBinding(gui.getStateManager(), cluster, true));
    }

    @Override
    public void execute() {
        // The group is read at execution, not at construction, so the action follows whatever
        // group is selected when it fires.
        var consumerGroup = gui.getStateManager().getConsumerGroupHolder(cluster).getOptional().orElse(null);
        if (consumerGroup != null) {
            var consumerGroupName = consumerGroup.getName();
            var confirmation = dialogs.confirm(
                    getOwnerWindow(),
                    Messages.translate("Delete consumer group %0's offsets", consumerGroupName),
                    Messages.translate("Are you sure you want to delete consumer group %0's offsets for topic %1?", consumerGroupName, topic),
                    Messages.translate("Delete"),
                    Messages.translate("Cancel"));

            if (confirmation) {
                // The task owns the rest of the flow: it runs under the masker, refreshes the
                // group on success, and reports errors against the window of this action's node.
                new DeleteConsumerOffsetsTask(getNode(), gui, cluster, consumerGroupName, topic).start();
            }
        } else {
            log.warn("No consumer group selected");
        }
    }
}
