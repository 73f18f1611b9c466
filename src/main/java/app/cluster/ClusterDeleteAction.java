/*
 * Deletes the selected cluster configuration after the user confirms, first from the config store
 * and then from the state manager's cluster list. The action is enabled while a cluster is
 * selected, and execute checks the selection again before acting.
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
public class ClusterDeleteAction extends ActionBase<ClusterDeleteAction> {

    private final ClusterConfigStore clusterService;
    private final KafkIoServices services;
    private final DialogHost dialogs;

    public ClusterDeleteAction(Node owner, KafkIoServices services, ClusterConfigStore clusterService) {
        super(owner);
        this.services = services;
        this.clusterService = clusterService;
        this.dialogs = services.getDialogHost();

        // The enabled state follows the selection's present flag, so the button greys out as soon
        // as the selection is cleared.
        executable.bind(services.getStateManager().selectedClusterProperty()
            .presentProperty());
    }

    @Override
    public void execute() {
        Optional<ClusterContext> clusterContext = services.getStateManager().selectedClusterProperty().get();
        // With an empty selection the method returns without showing any dialog.
        ClusterContext cluster = clusterContext.orElse(null);
        if (cluster != null) {
            boolean doDelete = this.dialogs.confirm(this.getOwnerWindow(),
                Messages.get("Delete %0", cluster.getClusterProperties().getName()),
                Messages.get("Are you sure you want to delete this config?"),
                Messages.get("Delete"), Messages.get("Cancel"));
            if (doDelete) {
                try {
                    // The store deletion runs before the list removal. If it throws, the cluster
                    // stays in the list and the user sees the error dialog instead of the status
                    // message.
                    clusterService.deleteCluster(services.getPreferencesService()
                        .getCertificate().isAutoConnect(), cluster);

                    // List.remove matches by equals, so the entry for the selected context is
                    // dropped and listeners of the list see the removal.
                    services.getStateManager().getClusters().remove(cluster);

                    this.dialogs.showStatus(String.format("%s", Messages.get("Deleted cluster config")));
                } catch (Exception e) {
                    log.error("A problem occurred when trying to delete the cluster configuration", e);

                    this.dialogs.showError(ButtonFactory.windowOf(getOwner()),
                        Messages.get("Delete Kafka Cluster"),
                        Messages.get("Error saving config file."), e);
                }
            } else {
                log.debug("Cluster config delete cancelled.");
            }
        }
    }
}
