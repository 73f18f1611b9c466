/*
 * A toolbar action that opens the connector create dialog for one connector type and reuses a
 * dialog that is still showing rather than opening a second one. Each execute call looks up the
 * dialog for the type in openDialogs. If none is showing, it builds a new one through the object
 * factory, shows it and records it. Otherwise it brings the existing one to the front.
 */
package ct.connectoractions;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.ViewHelper;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview.KsqlDbConnectToolBar;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview.KsqlDbConnectorCreateUpdateDialogView;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.ksql.ConnectorInfo;
import app.tasks.ResultCallback;
import ct.action.ActionBase;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CreateConnectorAction extends ActionBase<CreateConnectorAction> {

    private final KafkIoServices viewFactory;

    private final DialogHost notifier;

    private final ResultCallback<ConnectorInfo, Void> connectorCallback;

    private final String connectorType;

    private final ClusterContext clusterContext;

    /**
     * Keyed by "create" plus the connector type, so type "source" gives "createsource". A closed
     * dialog's entry is overwritten, so there is one entry per type that has been opened.
     */
    private final Map<String,KsqlDbConnectorCreateUpdateDialogView> openDialogs = new HashMap<>() ;

    public CreateConnectorAction(KsqlDbConnectToolBar parent,
                                 KafkIoServices viewFactory,
                                 ClusterContext clusterContext,
                                 ResultCallback connectorCallback,
                                 String connectorType) {
        super(parent);
        this.viewFactory = viewFactory;
        this.clusterContext = clusterContext;
        this.notifier = viewFactory.getDialogService();
        this.connectorCallback = connectorCallback;
        this.connectorType = connectorType ;
    }

    @Override
    public void execute() {
        var dialogKey = "create" + connectorType;
        var dialogView = openDialogs.get(dialogKey) ;
        // A dialog that has closed counts as absent, so reopening after closing creates a fresh
        // view.
        if(dialogView == null || !dialogView.isShowing()) {
            dialogView = this.viewFactory.getObjectFactory().create(getOwnerWindow(),
                    KsqlDbConnectorCreateUpdateDialogView.class,
                    viewFactory,
                    clusterContext,
                    connectorCallback,
                    connectorType);
            notifier.showBaseDialog(dialogView);
            openDialogs.put(dialogKey, dialogView) ;
        } else {
            ViewHelper.bringToFront(dialogView);
        }
    }
}
