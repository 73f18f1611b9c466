/*
 * Loads the ACL list of one cluster as a background task and reports the outcome to the user. The
 * constructor registers two handlers. The failure handler logs the exception and opens an error
 * dialog on the owner's window. The success handler shows the number of ACLs found as a status
 * message. refresh hands the task, with a progress text, to the masker service.
 */
package app.acl;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.List;
import java.util.function.Consumer;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

/**
 * Executes in a background thread retrieving ACLs for a cluster.
 */
@Slf4j
public class AclLoader extends com.brabevex.common.javafx.gui.util.BackgroundTask<List<?>> {

    private final KafkIoServices appModel;
    private final ClusterContext cluster;

    public AclLoader(Node owner, KafkIoServices services, ClusterContext cluster) {
        this.appModel = services;
        this.cluster = cluster;

        // handle task error regardless, report to the GUI
        this.onFailure(e -> {
            log.error(e.getMessage(), e);

            services.getDialogHost().showError(ButtonFactory.windowOf(owner), Messages.get("Error retrieving ACLs"),
                Messages.get("Error retrieving ACLs."), e);
        });

        // handle successful task regardless, report to the GUI
        this.onSuccess((Consumer<List<?>>) acl -> {
            appModel.getDialogHost().showStatus(Messages.get("Found %0 ACLs", acl.size()));
        });
    }

    public final void refresh() {
        appModel.getMaskerService().mask("Retrieving ACLs...", this, true);
    }

    @Override
    public final List<?> call() throws Exception {
        // throwIfFailed turns a failed lookup into an exception, so the failure reaches the
        // handler registered in the constructor rather than the success handler.
        return (List) appModel.getKafkaAclsWrapperService().listAcls(cluster).throwIfFailed()
            .getValue();
    }
}
