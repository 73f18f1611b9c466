/*
 * Writes the state manager's complete cluster list through the cluster config service and reports
 * the outcome as a status message or an error dialog.
 */
package app.cluster;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.logic.exception.CtFxException;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

import ct.action.ActionBase;

@Slf4j
public class ClusterSaveAction extends ActionBase<ClusterSaveAction> {

    private final KafkIoServices services;
    private final DialogHost dialogs;
    /**
     * Set to true in the only constructor and passed to writeClusters together with the list.
     */
    private final boolean persistAll;

    public ClusterSaveAction(Node owner, KafkIoServices services) {
        super(owner);
        this.services = services;
        this.dialogs = services.getDialogHost();
        this.persistAll = true;
    }

    @Override
    public void execute() {
        try {
            // The auto-connect preference is read each time the action runs, so a change to it
            // applies to the next save.
            services.getClusterConfigService().writeClusters(services.getStateManager()
                .getClusters(), persistAll, services.getPreferencesService()
                .getCertificate().isAutoConnect());

            dialogs.showStatus(String.format("%s", Messages.get("Saved cluster config")));
        } catch (CtFxException e) {
            // Only CtFxException is caught here. Any other exception propagates to the caller;
            // when ClusterMoveAction is the caller, its own catch block handles it.
            log.error("A problem occurred when trying to save cluster configuration");

            dialogs.showError(ButtonFactory.windowOf(getOwner()),
                Messages.get("Saving Clusters Failure"),
                Messages.get("Error saving config file."), e);
        }
    }
}
