/*
 * Base for connector actions that reload a connector's state after they run. It keeps the parent
 * node, services and cluster context from construction, and refreshConnector uses them to schedule
 * a ConnectorTasksLoader reload one second later, so a caller such as an onFinally handler returns
 * at once.
 */
package app.connector;

import ct.action.ActionBase;
import app.load.ConnectorTasksLoader;
import com.brabevex.common.javafx.gui.util.UiScheduler;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.concurrent.TimeUnit;

import javafx.scene.Parent;

public abstract class AbstractConnectorAction<T extends ActionBase<T>> extends ActionBase<T> {

    private final Parent parent;

    private final KafkIoServices appContext;

    private final ClusterContext clusterContext;


    public AbstractConnectorAction(Parent parent, KafkIoServices appContext, ClusterContext clusterContext) {
        super(parent);
        this.parent = parent;
        this.appContext = appContext;
        this.clusterContext = clusterContext;

    }


    // Reloads the given connector after a short delay
    protected final void refreshConnector(final String connectName, final String connectorName) {
        UiScheduler.schedule(() -> {
            // A new loader is built on each call, so each refresh uses the names passed in rather
            // than any stored selection.
            ConnectorTasksLoader connectorLoader = new ConnectorTasksLoader(parent, appContext, clusterContext, connectName, connectorName);
            connectorLoader.reload();
        }, 1000L, TimeUnit.MILLISECONDS);
    }

}
