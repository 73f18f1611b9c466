/*
 * Moves the selected cluster one place up or down in the state manager's cluster list, then writes
 * the whole list back through ClusterSaveAction. The direction string is matched against up and
 * down without regard to case. Any other value moves the cluster to its own index, so the order
 * stays the same but the save still runs. The enabled state becomes false when the selected
 * cluster already sits at the end it would move towards.
 */
package app.cluster;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

import ct.action.ActionBase;
import ct.clusters.ClusterConfigStore;

@Slf4j
public class ClusterMoveAction extends ActionBase<ClusterMoveAction> {

    private final ClusterConfigStore clusterService;
    private final KafkIoServices services;
    private final DialogHost dialogs;
    private final String direction;

    public ClusterMoveAction(Node owner, KafkIoServices services, ClusterConfigStore clusterService, String direction) {
        super(owner);
        this.services = services;
        this.clusterService = clusterService;
        this.dialogs = services.getDialogHost();

        executable.bind(services.getStateManager().selectedClusterProperty().presentProperty());

        this.direction = direction;

        // True unless the selection is already first (up) or last (down), matched by getIdName.
        // With no selection this yields true and execute does nothing. The binding recomputes when
        // the selection changes and when the list is reordered.
        BooleanBinding binding = Bindings.createBooleanBinding(() -> {
            // An AtomicBoolean lets the lambda given to ifPresent change the result, since a
            // captured local variable must be effectively final.
            AtomicBoolean canMove = new AtomicBoolean(true);
            ObservableValue<Optional<ClusterContext>> stateClusterContext = services.getStateManager()
                .selectedClusterProperty().orElse(null);
            if (stateClusterContext != null) {
                stateClusterContext.getValue().ifPresent((c) -> {
                    ObservableList<ClusterContext> contextList = services.getStateManager().getClusters();
                    if (!contextList.isEmpty()) {
                        // Example with list A, B, C: selecting A disables up, selecting C disables
                        // down, and selecting B allows both.
                        if ("up".equalsIgnoreCase(direction)) {
                            ClusterContext context = contextList.getFirst();
                            if (context.getIdName().equals(c.getIdName())) {
                                canMove.set(false);
                            }
                        } else if ("down".equalsIgnoreCase(direction)) {
                            ClusterContext context = contextList.getLast();
                            if (context.getIdName().equals(c.getIdName())) {
                                canMove.set(false);
                            }
                        }
                    }
                });
            }

            return canMove.get();
        }, services.getStateManager().selectedClusterProperty(), services.getStateManager().getClusters());

        this.executable.bind(binding);
    }

    @Override
    public void execute() {
        Optional<ClusterContext> clusterContext = services.getStateManager().selectedClusterProperty().get();
        ClusterContext cluster = clusterContext.orElse(null);
        if (cluster != null) {
            try {
                ObservableList<ClusterContext> contextList = services.getStateManager().getClusters();
                // The reorder is done on a copy and applied as one permutation, so listeners (and
                // the open tabs) keep every cluster.
                ObservableList<ClusterContext> newList = FXCollections.observableArrayList(contextList);

                // Example with list A, B, C, B selected and direction up: index 1 gives newIndex
                // 0, and newList becomes B, A, C.
                int index = newList.indexOf(cluster);
                int newIndex = index;

                if ("up".equalsIgnoreCase(direction)) {
                    newIndex = index - 1;
                } else if ("down".equalsIgnoreCase(direction)) {
                    newIndex = index + 1;
                }

                ClusterContext movedContext = newList.remove(index);
                newList.add(newIndex, movedContext);

                // Sorting the live list by each element's position in newList puts the same list
                // instance into newList's order. For example, A, B, C keyed by positions 1, 0, 2
                // gives B, A, C.
                FXCollections.sort(contextList, Comparator.comparingInt(newList::indexOf));

                // The save writes every cluster in the new order. It reports its own CtFxException
                // failures itself, while other exceptions reach the catch below.
                ClusterSaveAction saveAction = new ClusterSaveAction(this.getOwner(), services);
                saveAction.execute();
            } catch (Exception e) {
                log.error("A problem occurred when trying to move the cluster", e);

                this.dialogs.showError(ButtonFactory.windowOf(getOwner()),
                    Messages.get("Move Cluster Failure"),
                    Messages.get("Error saving config file."), e);
            }
        } else {
            // With no selection, nothing is moved or saved and only an error is logged.
            log.error("No cluster context selected");
        }
    }
}
