/*
 * Loads the ksqlDB tables of one ksqlDB instance into a ResultCallback list that a table view can
 * display. The constructor registers a loader on that list, and refresh asks the list to reload.
 * The loader fetches the tables on a background task run by the masker service. On success it
 * replaces the list contents and shows the count; on failure it logs the error and shows an error
 * dialog over the view's window.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import app.admin.KsqlConnectorService;
import app.tasks.ResultCallback;
import app.tasks.TaskListFactory;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.google.common.base.Strings;

import io.confluent.ksql.api.client.TableInfo;

import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TableInfoLoader {
    @Getter
    private ResultCallback<TableInfo, Void> tableInfoList;

    /**
     * Used only to find the owner window for the error dialog.
     */
    private final TableInfoView view;
    private final KafkIoServices appContext;
    private final ClusterContext clusterContext;
    private final KsqlConnectorService service;
    private final String ksqlDbName;

    public TableInfoLoader(TableInfoView view, KafkIoServices applicationContext, ClusterContext context, String ksqlDbName) {
        this.view = view;
        this.appContext = applicationContext;
        this.clusterContext = context;
        this.ksqlDbName = ksqlDbName;

        this.service = applicationContext.getKsqlWrapperService();

        tableInfoList = TaskListFactory.create();

        tableInfoList.setLoader(v -> {
            // When the name is null or empty the loader does nothing, so the list keeps its
            // previous contents and no dialog appears.
            if (!Strings.isNullOrEmpty(ksqlDbName)) {
                // throwIfFailed turns a failed service result into an exception, which sends it to
                // onError instead of onSuccess.
                BackgroundTask task = BackgroundTask
                        .create(() -> service.getTables(clusterContext, ksqlDbName).throwIfFailed().getValue())
                        .onError(error -> {
                            log.error(error.getMessage(), error);
                            appContext.getDialogHost().showError(ButtonFactory.getWindow(view),
                                Messages.get("Error retrieving ksqlDB tables list on %0.", ksqlDbName), error);
                        })
                        .onSuccess((List<TableInfo> list) -> {
                            appContext.getDialogHost().showInfo(
                                Messages.get("Found %0 tables on %1", list.size(), ksqlDbName));

                            // setAll replaces the whole list. For example, a reload that finds 4
                            // tables reports "Found 4 tables on" plus the name and then shows
                            // exactly those 4 rows.
                            tableInfoList.setAll(list);
                        });

                appContext.getMaskerService().runTask("Retrieving tables list...", task, true);
            }
        });
    }

    public void refresh() {
        tableInfoList.reload();
    }
}
