/*
 * Reloads a single consumer group from the cluster and reports the result. It is not a task
 * itself: each refresh call builds a new BackgroundTask that fetches the group through the wrapper
 * service. That task logs failures and shows them against the node's window, and it notifies on
 * success. The task runs through the masker, so one instance can be refreshed repeatedly.
 */
package app.consumergroup.tasks;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RefreshConsumerView {
    private final KafkIoServices gui;
    private final ClusterContext cluster;
    private final String group;

    public RefreshConsumerView(KafkIoServices gui, ClusterContext cluster, String group) {
        this.gui = gui;
        this.cluster = cluster;
        this.group = group;

    }

    public final void refresh(Node node) {
        var task = BackgroundTask
                .of(() -> {
                    return (ConsumerGroup) gui.getKafkaWrapperService().getConsumer(cluster, group).throwIfFailed().getValue();
                })
                .onFailure(e -> {
                    log.error(e.getMessage(), e);
                    gui.getDialogHost().showException(ButtonFactory.windowOf(node), Messages.translate("Error retrieving consumer."), e);
                })
                .onSuccess(consumer -> {
                    // The count is 1 when a group came back and 0 when the value was null; the
                    // message keeps its plural form either way.
                    gui.getDialogHost().showNotification(Messages.translate("Refreshed %0 consumer(s)", consumer != null ? 1 : 0));
                });

        gui.getMaskerService().run("Retrieving consumer overview...", task);
    }
}
