/*
 * Shows a text snapshot of the cluster state manager in an info dialog and logs the same text. It
 * lists the active cluster and the selected tree node. Then it lists every known cluster and every
 * open cluster tab, each with the current value of its successful-connect flag.
 */
package ct.debug;

import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.MainMenu;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.action.ActionBase;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StateDump extends ActionBase<StateDump> {

    private final KafkIoServices stateManager;

    public StateDump(MainMenu mainMenu, KafkIoServices stateManager) {
        super(mainMenu);
        this.stateManager = stateManager;
    }

    @Override
    public void execute() {
        ClusterStateManager clusterStateManager = stateManager.getStateManager();
        // With no active cluster, orElse(null) makes the text read null instead of throwing.
        String state =
                "\n***** State Manager *****" + "\n\n" +
                        "\tactiveCluster: " + clusterStateManager.getActiveCluster().getValue().orElse(null) + "\n" +
                        "\tactiveClusterTreeNode: " + clusterStateManager.selectedTreeProperty().getValue() + "\n" +
                        "\tallClusterConfigs:";
        // Both loops append to the same text, so known clusters come before open tabs, each group
        // in the order its list returns.
        for (ClusterContext clusterContext : clusterStateManager.clusterContextsList())
            state += "\n\t\t" + clusterContext.getIdName() +
                    "\n\t\t\tsuccessfulConnectProperty: " + clusterContext.successfulConnectProperty().get();

        state += "\n\topenClusterTabs:";
        for (ClusterContext clusterContext : clusterStateManager.openClustersList())
            state += "\n\t\t" + clusterContext.getIdName() +
                    "\n\t\t\tsuccessfulConnectProperty: " + clusterContext.successfulConnectProperty().get();

        stateManager.getDialogHost().showInfo(
                getOwnerWindow(),
                "State Manager",
                state);
        log.info(state);
    }
}
