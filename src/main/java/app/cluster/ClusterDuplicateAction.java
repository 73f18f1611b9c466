/*
 * Copies the selected cluster configuration under a new name after confirmation, saves the copy
 * and appends it to the state manager's cluster list. The action is enabled while a cluster is
 * selected. If the user declines the confirmation, nothing happens and nothing is logged.
 */
package app.cluster;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Optional;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

import ct.action.ActionBase;
import ct.clusters.ClusterConfigStore;

@Slf4j
public class ClusterDuplicateAction extends ActionBase<ClusterDuplicateAction> {

    private final ClusterConfigStore clusterService;
    private final KafkIoServices services;
    private final DialogHost dialogs;

    public ClusterDuplicateAction(Node owner, KafkIoServices services, ClusterConfigStore clusterService) {
        super(owner);
        this.services = services;
        this.clusterService = clusterService;
        this.dialogs = services.getDialogHost();

        executable.bind(services.getStateManager()
            .selectedClusterProperty().presentProperty());
    }

    @Override
    public void execute() {
        Optional<ClusterContext> clusterContext = services.getStateManager().selectedClusterProperty().get();
        ClusterContext cluster = clusterContext.orElse(null);
        if (cluster != null) {
            boolean doDuplicate = this.dialogs.confirm(this.getOwnerWindow(),
                Messages.get("Duplicate %0", cluster.getClusterProperties().getName()),
                Messages.get("Are you sure you want to duplicate this config?"),
                Messages.get("Duplicate"), Messages.get("Cancel"));
            if (doDuplicate) {
                try {
                    // The new context carries only the original's cluster properties, and
                    // copyCluster builds the copy from it. The renaming below applies to the
                    // properties of the returned context.
                    ClusterContext newContext = new ClusterContext();
                    newContext.setClusterProperties(cluster.getClusterProperties());

                    ClusterContext newCluster = clusterService.copyCluster(newContext);
                    // The name gets a suffix. A cluster named Prod yields Prod (copy), and
                    // duplicating that copy yields Prod (copy) (copy).
                    newCluster.getClusterProperties().setName(cluster.getClusterProperties().getName() + " (copy)");

                    // Saving comes before the status message and the list append. A failed save
                    // therefore leaves the list without the copy and shows the duplicate error
                    // instead.
                    clusterService.saveCluster(services.getPreferencesService()
                        .getCertificate().isAutoConnect(), newCluster);

                    this.dialogs.showStatus(String.format("%s", Messages.get("Duplicated cluster config")));

                    // The copy is appended at the end of the list, not placed next to its
                    // original.
                    services.getStateManager().getClusters().add(newCluster);
                } catch (Exception e) {
                    log.error("A problem occurred when trying to duplicate the cluster configuration", e);

                    this.dialogs.showError(ButtonFactory.windowOf(getOwner()),
                        Messages.get("Duplicate Kafka Cluster"),
                        Messages.get("Error duplicating config."), e);
                }
            }
        }
    }
}
