/*
 * Loads the task list of one Kafka Connect connector as a FocusGuard background job, either for
 * connect and connector names fixed at construction or, with the three-argument constructor, for
 * whichever connector the state manager holds when the job runs. Both constructors install the
 * same error and success handlers through setupHandlers. getModel builds a fresh loader with the
 * same names and copies the handlers, completion handler and silent flag onto it, while isActive
 * reports true only while no connector is present in the holder. call delegates to fetchTasks,
 * which returns an empty list when no names can be found.
 */
package app.load;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.FocusGuard;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.scene.Parent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConnectorTasksLoader extends FocusGuard<List<TaskDTO>> {
    private final KafkIoServices controller;
    private final ClusterContext clusterContext;
    private String connectName;
    private String connectorName;
    private final Parent parent;
    /**
     * Set to true while fetchTasks talks to the service and reset in its finally block, so it also
     * returns to false when the call throws.
     */
    private boolean loadingTasks = false;

    /**
     * Constructs an instance of {@link ConnectorTasksLoader}. Configures the success and error handlers.
     *
     * @param parent         The parent node to anchor the controller UI.
     * @param controller     The {@link KafkIoServices} controller for UI components and services.
     * @param clusterContext The context for the Kafkio cluster being used.
     * @param connectName    The name of the Kafka Connect cluster being used.
     * @param connectorName  The name of the connector being used on the Kafka Connect cluster.
     */
    public ConnectorTasksLoader(
            Parent parent
            , KafkIoServices controller
            , ClusterContext clusterContext
            , String connectName
            , String connectorName
    ) {
        super(parent);
        // This constructor requires both names; the three-argument one leaves them null, which is
        // what makes fetchTasks fall back to the selected connector.
        Objects.requireNonNull(connectName, "connect must not be null");
        Objects.requireNonNull(connectorName, "connectorName must not be null");
        this.controller = controller;
        this.clusterContext = clusterContext;
        this.connectName = connectName;
        this.connectorName = connectorName;
        this.parent = parent;
        setupHandlers(parent, controller);
    }

    public ConnectorTasksLoader(Parent parent, KafkIoServices controller, ClusterContext clusterContext){
        super(parent);
        this.controller=controller;
        this.clusterContext = clusterContext;
        this.parent = parent;
        setupHandlers(parent, controller);
    }

    private void setupHandlers(Parent parent, KafkIoServices controller) {
        this.onError(error -> {
            log.error(error.getMessage(), error);
            controller.getDialogService().showError(
                    ButtonFactory.ownerOf(parent)
                    , Messages.translate("Error retrieving connector tasks")
                    , Messages.translate("Error retrieving connector tasks.")
                    , error
            );
        });
        this.onSuccess(list -> {
            // The count is shown only when isParentFocused() holds and the holder has a connector,
            // so runs for an unfocused view or with nothing selected complete without a notice.
            if (isParentFocused() && isConnectorRunning(controller)) {
                controller.getDialogService().showInfo(
                        Messages.translate("Found %0 connector tasks", list.size())
                );
            }
        });
    }

    /**
     * Checks only the holder's presentProperty, so it is true whenever any connector is held for
     * this cluster.
     */
    private boolean isConnectorRunning(KafkIoServices controller) {
        return controller
                .getStateManager()
                .connectorItemHolder(clusterContext)
                .presentProperty()
                .get();
    }

    /**
     * Runs this loader.
     */
    public final void reload(){
        // With a parent the mask is scoped to it; otherwise the runTask form without a node is
        // used.
        if (parent != null) {
            controller.getMaskerService().runTask(parent, "Retrieving connector tasks...", this, true);
        } else {
            controller.getMaskerService().runTask("Retrieving connector settings...", this, true);
        }
    }

    private List<TaskDTO> fetchTasks() throws Exception {
        // Local copies let the selection supply names for this run without touching the fields, so
        // a loader built without names keeps following the selection on later runs.
        String connectName = this.connectName;
        String connectorName = this.connectorName;
        // The selection is consulted only when both names are null; if either was given, the
        // fields are used as they are.
        if (connectName == null && connectorName == null) {
            ObservableHolder<StreamDTO> selectedConnectorHolder = controller.getStateManager()
                    .connectorItemHolder(this.clusterContext);
            if (selectedConnectorHolder.getValue().isPresent()) {
                connectName = selectedConnectorHolder.getValue().get().getConnectName();
                connectorName = selectedConnectorHolder.getValue().get().getConnectorName();
            } else {
                log.warn(Messages.translate("No connector selected, cannot refresh tasks"));
            }
        }
        try {
            loadingTasks = true;
            // With || a single known name still reaches the service; with no names and no
            // selection an empty list is returned without a service call, and onSuccess then sees
            // a count of 0.
            if (connectName != null || connectorName != null) {
                return controller
                        .getKafkaConnectWrapperService()
                        .listConnectorTasks(clusterContext, connectName, connectorName)
                        .throwIfFailed()
                        .getValue();
            } else {
                return new ArrayList<>();
            }
        } finally {
            loadingTasks = false;
        }
    }

    @Override
    public final ConnectorTasksLoader getModel() {
        ConnectorTasksLoader newLoader;
        if (connectName != null && connectorName != null) {
            newLoader = new ConnectorTasksLoader(parent, controller, this.clusterContext, connectName, connectorName);
        } else {
            newLoader = new ConnectorTasksLoader(parent, controller, clusterContext);
        }
        // The copy picks up handlers set on this loader after construction; the new loader's
        // constructor has already run setupHandlers before these calls.
        newLoader.onError(this.getOnFailure());
        newLoader.setCompletionHandler(this.getCompletionHandler());
        newLoader.onSuccess(this.getOnSuccess());
        newLoader.setSilent(this.isSilent());
        return newLoader;
    }

    @Override
    public final boolean isActive(){
        // Returns true when the holder has no connector and false when it has one.
        if (!isConnectorRunning(controller)){
            return true;
        }
        return false;
    }

    @Override
    public final List<TaskDTO> call() throws Exception {
        return fetchTasks();
    }
}
