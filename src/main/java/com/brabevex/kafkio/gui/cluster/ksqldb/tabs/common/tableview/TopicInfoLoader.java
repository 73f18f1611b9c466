/*
 * Loads the Kafka topics seen by one ksqlDB instance into a ResultCallback list for a table view.
 * The constructor installs a loader on the list, and refresh asks the list to reload. The loader
 * runs service.getTopics on a background task through the masker service. On success it shows the
 * topic count and replaces the list; on failure it logs the error and shows an error dialog over
 * the view's window.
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

import io.confluent.ksql.api.client.TopicInfo;

import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TopicInfoLoader {
    @Getter
    private ResultCallback<TopicInfo, Void> topicInfoList;

    /**
     * Used only to locate the owner window for the error dialog.
     */
    private final TopicInfoView view;
    private final KafkIoServices appContext;
    private final ClusterContext clusterContext;
    private final KsqlConnectorService service;
    private final String ksqlDbName;

    public TopicInfoLoader(TopicInfoView view, KafkIoServices applicationContext, ClusterContext context, String ksqlDbName) {
        this.view = view;
        this.appContext = applicationContext;
        this.clusterContext = context;
        this.ksqlDbName = ksqlDbName;

        this.service = applicationContext.getKsqlWrapperService();

        topicInfoList = TaskListFactory.create();

        topicInfoList.setLoader(v -> {
            // A null or empty ksqlDB name skips the fetch entirely, leaving the current rows and
            // showing no message.
            if (!Strings.isNullOrEmpty(ksqlDbName)) {
                // A failed result is rethrown by throwIfFailed, so onError handles it and
                // onSuccess is skipped.
                BackgroundTask task = BackgroundTask
                        .create(() -> service.getTopics(clusterContext, ksqlDbName).throwIfFailed().getValue())
                        .onError(error -> {
                            log.error(error.getMessage(), error);

                            appContext.getDialogHost().showError(ButtonFactory.getWindow(view),
                                Messages.get("Error retrieving ksqlDB topic info list on %0.", ksqlDbName), error);
                        })
                        .onSuccess((List<TopicInfo> topics) -> {
                            appContext.getDialogHost().showInfo(
                                Messages.get("Found %0 topics on %1", topics.size(), ksqlDbName));

                            // setAll swaps in the new rows in one step, so topics that were
                            // removed on the server disappear from the table after a refresh.
                            topicInfoList.setAll(topics);
                        });

                appContext.getMaskerService().runTask("Retrieving topics list...", task, true);
            }
        });
    }

    public void refresh() {
        topicInfoList.reload();
    }
}
