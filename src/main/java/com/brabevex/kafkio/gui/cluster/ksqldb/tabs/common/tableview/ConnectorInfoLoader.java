/*
 * Loads the connectors of one ksqlDB instance in a cluster into a ResultCallback list that tables
 * can use. The constructor installs a loader on that list, and refresh asks the list to reload.
 * The loader runs a background task that fetches the connectors, and the masker service shows a
 * progress text while it runs. On success an info message gives the count and the list contents
 * are set from the result; on failure the error is logged and shown in a dialog anchored to the
 * view's window.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.google.common.base.Strings;

import app.admin.KsqlConnectorService;
import app.ksql.ConnectorInfo;
import app.tasks.ResultCallback;
import app.tasks.TaskListFactory;

import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConnectorInfoLoader {


    private final ConnectorInfoView view;
    private final KafkIoServices appContext;
    private final KsqlConnectorService connectClient;
    private final ClusterContext clusterContext;
    @Getter
    private ResultCallback<ConnectorInfo, Void> connectors;

    private final String ksqlDbName;

    public ConnectorInfoLoader(ConnectorInfoView connectorPluginInfoView,
                               KafkIoServices appContext2,
                               ClusterContext clusterContext,
                               String ksqlDbName) {
        this.view = connectorPluginInfoView;
        this.appContext = appContext2;
        this.clusterContext = clusterContext;
        this.ksqlDbName = ksqlDbName;
        connectClient = appContext.getKsqlWrapperService();

        connectors = TaskListFactory.create();
        connectors.setLoader(v -> {
            // A null or empty ksqlDB name skips loading entirely, so no task runs and the list is
            // left as it was.
            if (!Strings.isNullOrEmpty(ksqlDbName)) {
                BackgroundTask<List<ConnectorInfo>> task = BackgroundTask.of(() ->
                                connectClient.getConnectors(clusterContext, ksqlDbName).throwIfFailed().getValue())
                        .onError(e -> {
                            log.error(e.getMessage(), e);
                            appContext.getDialogHost().showError(
                                    ButtonFactory.getWindow(view),
                                    Messages.get("Error retrieving ksqlDB connector info list on %0.", ksqlDbName), e);
                        })
                        .onSuccess(list -> {
                            // The message reports list.size() and is shown before the list
                            // contents are set from the result.
                            appContext
                                    .getDialogHost()
                                    .showInfo(Messages.get("Found %0 connectors on %1", list.size(), ksqlDbName));
                            connectors.setAll(list);
                        });

                // Runs the task under the masker service with a progress text, instead of starting
                // it directly.
                appContext.getMaskerService().runMasked("Retrieving connectors list...", task, true);
            }
        });
    }

    public void refresh() {
        connectors.reload();
    }
}
