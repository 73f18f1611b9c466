/*
 * Keeps a pretty-printed JSON summary of the selected connector's configuration in step with the
 * cluster's shared connector selection. On each selection it fetches that connector's config
 * property from the state manager and moves its single config subscription over to that property.
 * When nothing is cached yet, it starts a loader. The connector and connect names remembered there
 * are the ones the edit window later receives.
 */
package com.brabevex.kafkio.gui.cluster.connect.tabs.config;

import app.connector.ConnectorDialogAction;
import app.load.ConnectorConfigLoader;

import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.connect.popup.ConnectorConfigWindowView;
import com.brabevex.kafkio.gui.common.JsonUtils;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Subscription;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConnectorConfigTabPresenter extends BaseViewModel {
    /**
     * Shared selection holder for this cluster from the state manager; the constructor's listener
     * is the only reader here.
     */
    private final ObservableHolder<StreamDTO> selection;
    @Getter
    private final StringProperty summary = new SimpleStringProperty("");
    private final ConnectorConfigTabView tabView;

    private String connectName;
    private String connectorName;

    /**
     * Replaced on every non-empty selection, together with configSubscription, so only the current
     * connector's property feeds summary.
     */
    private ObjectProperty<Map<String, Object>> configProperty;
    private Subscription configSubscription;
    private final KafkIoServices appContext;
    private final ClusterContext clusterContext;

    public ConnectorConfigTabPresenter(ConnectorConfigTabView tabView, ClusterContext clusterContext, KafkIoServices appContext
    ) {
        this.tabView = tabView;
        this.selection = appContext.getStateManager().connectorItemHolder(clusterContext);

        this.clusterContext = clusterContext;
        this.appContext = appContext;
        // Runs on every selection change. An empty selection leaves the previous connector's name,
        // connect and summary as they were.
        selection.subscribe(connectorCtx -> {
            if (connectorCtx.isPresent()) {
                StreamDTO connector = connectorCtx.get();
                this.configProperty = appContext.getStateManager().connectorConfigProperty(clusterContext,
                        connector.getConnect(),
                        connector.getName());
                this.connectorName = connector.getName();
                this.connectName = connector.getConnect();

                // Cancelling the old listener first stops a previously selected connector's config
                // from overwriting summary after a switch; on the first selection there is nothing
                // to cancel.
                if (configSubscription != null) {
                    configSubscription.unsubscribe();
                }

                // JavaFX subscribe(Consumer) calls the consumer at once with the current value, so
                // summary shows any cached map immediately and then follows each later change.
                this.configSubscription = configProperty.subscribe(config -> {
                    // Null or empty maps clear summary until this connector's config arrives.
                    if (config == null || config.isEmpty()) {
                        summary.set("");
                        return;
                    }
                    String prettyJson = JsonUtils.toPrettyJson(config);
                    summary.set(prettyJson);

                });
                // nothing cached yet for this connector, so fetch it
                if (configProperty.get().isEmpty()) {
                    // A fresh loader is built for each selection that has no cached config and is
                    // reloaded once; the presenter keeps no reference to it.
                    ConnectorConfigLoader connectorConfigLoader = new ConnectorConfigLoader(tabView, appContext, clusterContext, connector.getConnect(), connector.getName());
                    connectorConfigLoader.reload();
                }
            }
        });
    }

    /**
     * The edit window starts from the current summary text and the name and connect of the latest
     * selected connector.
     */
    public final void openEditWindow(ConnectorConfigTabView window) {
        // Arguments go to the factory in the order appContext, clusterContext, connectorName,
        // connectName, summary text; both names are still null if no connector has been selected
        // since construction.
        ConnectorConfigWindowView instance = appContext.getObjectFactory().create(ConnectorConfigWindowView.class,
                appContext,
                clusterContext,
                connectorName,
                connectName,
                summary.get())
                .owner(window);
        appContext.getStageService().show(instance);

    }

    /**
     * The parameter shadows the tabView field, so the UPDATE action is given the caller's view,
     * not the one passed to the constructor.
     */
    public final void runUpdateTask(ConnectorConfigTabView tabView) {
        new ConnectorDialogAction(tabView, appContext, clusterContext, ConnectorDialogAction.DialogMode.UPDATE).execute();
    }
}
