/*
 * Opens the dump dialog for one topic and starts the dump through the dialog's view model if the
 * user confirms with OK. A new DumpViewModel is built on each execute(), so choices from an
 * earlier run are not kept; the consumer passed in is handed on to that model.
 */
package com.brabevex.kafkio.gui.cluster.topic.actions;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.topic.messages.TopicMessagesTabView;
import com.brabevex.kafkio.gui.cluster.topic.messages.dump.DumpDialogView;
import com.brabevex.kafkio.gui.cluster.topic.messages.dump.DumpViewModel;
import com.brabevex.kafkio.logic.kafka.client.KafkaConsumerClient;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.action.ActionBase;

import javafx.scene.control.ButtonType;

/**
 * Asks where and which columns to dump, then dumps the topic's records the query selects to a file.
 */
public class FetchMessagesAction extends ActionBase<FetchMessagesAction> {

	private final TopicMessagesTabView view;
	private final KafkIoServices services;
	private final ClusterContext clusterContext;
	private final TopicInfo2 topic;
	private final KafkaConsumerClient consumer;

	public FetchMessagesAction(TopicMessagesTabView view, KafkIoServices services, ClusterContext clusterContext,
			TopicInfo2 topic, KafkaConsumerClient consumer) {
		super(view);
		this.view = view;
		this.services = services;
		this.clusterContext = clusterContext;
		this.topic = topic;
		this.consumer = consumer;
	}

	@Override
	public void execute() {
		DumpViewModel model = new DumpViewModel(services, clusterContext, topic, consumer);
		DumpDialogView dialog = new DumpDialogView(model);
		// The dialog is owned by the action's window, so it opens over it.
		dialog.initOwner(getOwnerWindow());
		// Only an OK answer starts the dump; Cancel, or closing the dialog, does nothing. The tab
		// view is passed on to dumpWithProgress.
		services.getDialogService().showDialog(dialog)
				.filter(ButtonType.OK::equals)
				.ifPresent(b -> model.dumpWithProgress(view));
	}
}
