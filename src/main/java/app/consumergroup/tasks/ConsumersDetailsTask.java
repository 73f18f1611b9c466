/*
 * Fetches every consumer of a cluster in the background and reports how many were found. The
 * constructor registers both handlers. Failure is logged and shown as an exception dialog owned by
 * the region's window, and success shows a notification with the list size. start submits this
 * task to the masker service with a fixed text. call asks the wrapper service for the consumers,
 * turns a failed result into an exception and returns the value as a list.
 */
package app.consumergroup.tasks;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.List;

import javafx.scene.layout.Region;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConsumersDetailsTask extends BackgroundTask<Object> {
    private final KafkIoServices gui;
    private final ClusterContext cluster;

    public ConsumersDetailsTask(Region region, KafkIoServices gui, ClusterContext cluster) {
        super();
        this.gui = gui;
        this.cluster = cluster;
        onFailure(e -> {
            log.error(e.getMessage(), e);
            gui.getDialogHost().showException(ButtonFactory.windowOf(region), Messages.translate("Error retrieving consumers details."), e);
        });
        onSuccess(result -> {
            gui.getDialogHost().showNotification(Messages.translate("Found %0 consumers", ((List<?>) result).size()));
        });
    }

    public final void start() {
        gui.getMaskerService().runTask("Retrieving consumers overview...", this, true);
    }

    @Override
    public final Object call() throws Exception {
        return (List<?>) gui.getKafkaWrapperService()
                .getConsumers(cluster)
                .throwIfFailed()
                .getValue();
    }
}
