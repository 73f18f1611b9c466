/*
 * Opens the create, update or duplicate dialog for a Kafka Connect connector, reusing a dialog
 * still showing for the same mode and connector. For update and duplicate the action is enabled
 * only while a connector is selected and execute reads that selection; create passes a null
 * connector to the view. Each opened view is kept in openDialogs under a key built from mode and
 * names, so a second execute brings the existing window to the front instead of opening another.
 */
package app.connector;

import ct.action.ActionBase;
import app.menu.Bindings2;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.ViewHelper;
import com.brabevex.kafkio.gui.cluster.connect.create.ConnectorCreateUpdateDialogView;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorDialogAction extends ActionBase<ConnectorDialogAction> {

    /* ---------------- *
     * Attributes       *
     * ---------------- */
    private static final Logger log = LoggerFactory.getLogger(ConnectorDialogAction.class);

    private final KafkIoServices appContext;

    private final DialogHost alerts;

    private final ClusterContext clusterContext;

    private final DialogMode mode;

    /**
     * Entries are not removed here; a closed view stays until the same key opens a new one, which
     * replaces it.
     */
    private final Map<String, ConnectorCreateUpdateDialogView> openDialogs = new HashMap<>();


    /* ---------------- *
     * Methods          *
     * ---------------- */

    public ConnectorDialogAction(Node node, KafkIoServices appContext, ClusterContext clusterContext, DialogMode mode) {
        super(node);
        this.appContext = appContext;
        this.clusterContext = clusterContext;
        this.alerts = appContext.getDialogHost();
        // Enable update or duplicate only when a connector is selected
        if (mode == DialogMode.UPDATE || mode == DialogMode.DUPLICATE) {
            executable.bind(Bindings2.connectorSelected(appContext.getStateManager(), clusterContext));
        }
        this.mode = mode;
    }


    @Override
    public void execute() {
        StreamDTO connector = null;
        if (!mode.isCreate()) {
            // Find connector only when trying to update or duplicate
            connector = appContext.getStateManager().connectorItemHolder(clusterContext).getOptional().orElse(null);
        }

        // Example: UPDATE on connect c1 and connector orders gives the key UPDATEc1orders, while
        // CREATE always gives CREATENEW, so only one create dialog is showing at a time.
        String key = mode + (connector != null ? connector.getConnectName() + connector.getConnectorName() : "NEW");
        ConnectorCreateUpdateDialogView view;
        // A stored view that is no longer showing falls through and is replaced by the new one
        // below.
        if ((view = openDialogs.get(key)) != null && view.isShowing()) {
            // Do not open another instance of the connector for update/duplicate if one is already open
            ViewHelper.bringToFront(view);
            return;
        }

        view = appContext.getObjectFactory().create(ButtonFactory.ownerOf(getOwnerNode()), ConnectorCreateUpdateDialogView.class, appContext, clusterContext, connector, mode);
        alerts.showBaseDialog(view);
        openDialogs.put(key, view);
    }

    public enum DialogMode {
        CREATE,
        UPDATE,
        DUPLICATE;

        /**
         * Only CREATE counts as create; UPDATE and DUPLICATE both look up the selected connector
         * in execute.
         */
        public final boolean isCreate() {
            if (this == CREATE)
                return true;
            return false;
        }
    }
}
