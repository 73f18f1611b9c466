package app.load;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Map;

import javafx.scene.Node;
import javafx.scene.layout.Region;

import lombok.extern.slf4j.Slf4j;

/**
 * Fetches the configuration of one connector on one named Kafka Connect cluster.
 */
@Slf4j
public class ConnectorConfigLoader extends BackgroundTask<Map<String, Object>> {
    private final KafkIoServices controller;
    private final ClusterContext clusterContext;
    private final String connectName;
    private final String connectorName;
    private boolean refreshing = false;

    /**
     * Constructs an instance of {@link ConnectorConfigLoader}. Configures the success and error handlers.
     *
     * @param parent         The parent node to anchor the loading UI.
     * @param controller     The {@link KafkIoServices} controller for UI components and services.
     * @param clusterContext The context for the Kafkio cluster being used.
     * @param connectName    The name of the Kafka Connect cluster being used.
     * @param connectorName  The name of the connector being used on the Kafka Connect cluster.
     */
    public ConnectorConfigLoader(
            Node parent
            , KafkIoServices controller
            , ClusterContext clusterContext
            , String connectName
            , String connectorName
    ) {
        this.controller = controller;
        this.clusterContext = clusterContext;
        this.connectName = connectName;
        this.connectorName = connectorName;

        this.onError(error -> {
            log.error(error.getMessage(), error);
            controller.getDialogService().showError(
                    ButtonFactory.ownerOf(parent)
                    , Messages.translate("Error retrieving connector config")
                    , Messages.translate("Error retrieving connector config.")
                    , error
            );
        });
        this.onSuccess(config -> {
            boolean wasRefreshing = refreshing;
            controller.getDialogService().showInfo(
                    Messages.translate("Refreshed connector config", config.size())
            );
        });
    }

    /**
     * Runs this {@link BackgroundTask}.
     */
    public final void reload(){
        this.refreshing = false;
        // Masks without an anchor node. Use reloadInRegion to confine the mask to one region.
        controller.getMaskerService().runTask("Retrieving connector config...", this, true);
    }

    /**
     * Runs this {@link BackgroundTask}.
     */
    public final void reloadInRegion(Region region){
        // Unlike reload(), this leaves the refreshing flag unchanged.
        controller.getMaskerService().runTask(region, "Retrieving connector config...", this, true);
    }

    @Override
    public final Map<String, Object> call() throws Exception {
        // Blocking call; any exception thrown by the request leaves call() unhandled.
        return controller.getKafkaConnectWrapperService().getConnectorConfig(
                clusterContext
                , connectName
                , connectorName
        ).throwIfFailed().getValue();
    }
}
