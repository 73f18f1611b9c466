/*
 * Loads the streams of one ksqlDB server into a reloadable list for a view. The constructor builds
 * the list through TaskListFactory and installs a loader, which refresh or the list's own reload
 * then triggers. The loader fetches the streams in a background task under a mask. On success it
 * replaces the list and posts a status message, and on failure it logs the error and shows an
 * error dialog owned by the view's window.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.google.common.base.Strings;

import io.confluent.ksql.api.client.StreamInfo;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import app.admin.KsqlConnectorService;
import app.tasks.ResultCallback;
import app.tasks.TaskListFactory;
import app.result.Result;

@Slf4j
public class StreamInfoLoader {

	private final StreamInfoView view;
	private final KafkIoServices services;
	private final ClusterContext clusterContext;

	private final String clusterName;

	private final KsqlConnectorService service;

	private ResultCallback<StreamInfo, Void> streamList;

	public StreamInfoLoader(StreamInfoView view,
							KafkIoServices services,
							ClusterContext clusterContext,
							String clusterName) {
		this.view = view;
		this.services = services;
		this.clusterContext = clusterContext;
		this.clusterName = clusterName;
		this.service = services.getKsqlWrapperService();

		this.streamList = TaskListFactory.create();
		this.streamList.setLoader(v -> {
			// A null or empty server name skips the fetch completely and leaves the list as it
			// was.
			if (!Strings.isNullOrEmpty(this.clusterName)) {
				BackgroundTask<List<StreamInfo>> task =
						BackgroundTask
								.of(() -> {
									Result<List<StreamInfo>> result = this.service.getStreams(this.clusterContext, this.clusterName);
									// throwIfFailed sends service failures to onFailure instead of
									// returning a missing value.
									return result.throwIfFailed().getValue();
								})
								.onFailure(error -> {
									log.error(error.getMessage(), error);
									services.getNotifier().showError(ButtonFactory.getWindow(view),
											Messages.translate("Error retrieving ksqlDB streams list on %0.", clusterName), error);
								})
								.onSuccess(streams -> {
									// For example, 5 streams on a server named ksql1 gives "Found
									// 5 streams on ksql1".
									services.getNotifier().showStatus(Messages.translate("Found %0 streams on %1",
											streams.size(), clusterName));
									// Replaces all rows, so a refresh never duplicates earlier
									// results.
									this.streamList.setAll(streams);
								});

				services.getMaskerService().runWithMask("Retrieving streams list...", task, true);
			}
		});
	}

	/**
	 * Reruns the loader, which fetches the streams again only when a server name is set.
	 */
	public void refresh() {
		this.streamList.reload();
	}


	public final ResultCallback<StreamInfo, Void> getStreamList() {
		return streamList;
	}
}
