/*
 * Fetches the broker list of one cluster on a background thread while a progress mask covers the
 * given parent node, or the whole window when the parent is null. The constructor registers the
 * error and success handlers, and runWithProgress hands the task to the masker service, which runs
 * call; a failed fetch ends in the error handler, a good one in a message with the broker count.
 */
package app.broker;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.List;

import javafx.scene.Parent;

import lombok.extern.slf4j.Slf4j;

/**
 * Loads the brokers list from Kafka in the background
 */
@Slf4j
public class LoadBrokersTask extends BackgroundTask<List<?>> {

    /* ---------------- *
     * Attributes       *
     * ---------------- */

    private final Parent parent;

    private final KafkIoServices appContext;

    private final ClusterContext clusterContext;


    /* ---------------- *
     * Methods          *
     * ---------------- */

    public LoadBrokersTask(Parent parent, KafkIoServices appContext, ClusterContext clusterContext) {
        this.parent = parent;
        this.appContext = appContext;
        this.clusterContext = clusterContext;

        onError(t -> {
            log.error(t.getMessage(), t);
            appContext.getDialogHost().showError(ButtonFactory.ownerOf(parent), Messages.get("Error retrieving brokers list."), t);
        });
        onSuccess(l -> {
            appContext.getDialogHost().showMessage(Messages.get("Found %0 brokers", l.size()));
        });
    }


    public final void runWithProgress() {
        if (parent != null)
            appContext.getMaskerService().withProgress(parent, "Retrieving brokers...", this, true);
        else
            appContext.getMaskerService().withProgress("Retrieving brokers...", this, true);
    }


    @Override
    public final List<?> call() throws Exception {
        // throwIfFailed turns a failed result into an exception, so BackgroundTask sends it to
        // onError; the cast assumes the value is a List, whose size the success message reports.
        List<?> brokers = (List<?>) appContext.getKafkaWrapperService().getBrokers(clusterContext).throwIfFailed().getValue();

        return brokers;
    }

}
