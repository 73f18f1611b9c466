/*
 * Deletes one consumer group's committed offsets for one topic as a background task. The
 * constructor wires the outcome. Failure is logged and shown as an error dialog with the exception
 * message appended. Success reloads that group through RefreshConsumerView and then shows a
 * notification. start hands the task to the masker, which runs call.
 */
package app.consumergroup.tasks;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteConsumerOffsetsTask extends BackgroundTask<Object> {
    private final KafkIoServices gui;
    private final ClusterContext cluster;
    private final String group;
    private final String topic;

    public DeleteConsumerOffsetsTask(Node node, KafkIoServices gui, ClusterContext cluster, String group, String topic) {
        super();
        this.gui = gui;
        this.cluster = cluster;
        this.group = group;
        this.topic = topic;
        onFailure(e -> {
            log.error(e.getMessage(), e);
            gui.getDialogHost().showError(ButtonFactory.windowOf(node), Messages.translate("Error deleting consumer offsets"), Messages.translate("Error deleting consumer offsets:") + " " + e.getMessage(), e);
        });
        onSuccess(result -> {
            // Reloads the group under its own masked task, using the same cluster, group and node
            // as this deletion.
            new RefreshConsumerView(gui, cluster, group).refresh(node);
            gui.getDialogHost().showNotification(Messages.translate("Deleted consumer offsets"));
        });
    }

    public final void start() {
        // Running through the masker is the only entry point here; call is not meant to be
        // called directly.
        gui.getMaskerService().run("Deleting consumer offsets...", this);
    }

    @Override
    public final Object call() throws Exception {
        log.info("Deleting {} consumer group offsets for topic {}", group, topic);
        // The value is cast to Boolean, so any other type fails here with a ClassCastException.
        return (Boolean) gui.getKafkaWrapperService()
                .deleteConsumerGroupOffsets(cluster, group, topic)
                .throwIfFailed()
                .getValue();
    }
}
