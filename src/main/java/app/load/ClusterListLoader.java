package app.load;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.List;

import javafx.scene.Parent;

import lombok.extern.slf4j.Slf4j;

/**
 * Loads the list of Kafka Connect clusters. On success it reports the count; on failure it logs
 * the error and shows a dialog owned by the parent's window.
 */
@Slf4j
public class ClusterListLoader extends BackgroundTask<List<ConnectDTO>> {
    private final Parent parent;
    private final KafkIoServices controller;
    private final ClusterContext clusterContext;

    /**
     * Constructs an instance of {@link ClusterListLoader}. Configures the success and error handlers.
     *
     * @param parent         The parent node to anchor the loading UI.
     * @param controller     The {@link KafkIoServices} controller for UI components and services.
     * @param clusterContext The context for the Kafkio cluster being used.
     */
    public ClusterListLoader(Parent parent, KafkIoServices controller, ClusterContext clusterContext) {
        this.parent = parent;
        this.controller = controller;
        this.clusterContext = clusterContext;

        // Handlers are registered once in the constructor, so every reload() of this instance
        // reuses them.
        this.onError(error -> {
            log.error(error.getMessage(), error);
            controller.getDialogService().showError(
                    ButtonFactory.ownerOf(parent)
                    , Messages.translate("Error retrieving Kafka Connect clusters list.")
                    , error
            );
        });
        this.onSuccess(clusters -> {
            controller.getDialogService().showInfo(
                    Messages.translate("Found %0 Kafka Connect clusters", clusters.size())
            );
        });
    }

    /**
     * Runs this {@link BackgroundTask}.
     */
    public final void reload(){
        // A null parent falls back to the overload that has no anchor node.
        if (parent != null) {
            controller.getMaskerService().runTask(parent, "Retrieving Kafka Connect clusters...", this, true);
        } else {
            controller.getMaskerService().runTask("Retrieving Kafka Connect clusters...", this);
        }
    }

    @Override
    public final List<ConnectDTO> call() throws Exception {
        // Blocks the background thread until the list arrives. The success handler reports the
        // size() of the result.
        return controller.getKafkaConnectWrapperService().listConnectClusters(clusterContext).throwIfFailed().getValue();
    }
}
