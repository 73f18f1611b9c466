/*
 * Opens a dialog for producing a message to the topic selected in a cluster, optionally prefilled
 * from a consumed record. The three-argument constructor leaves the template null. The
 * four-argument one takes a message table as owner, chains to the first and then stores the
 * record. In both cases the action can run only while a topic is selected.
 */
package com.brabevex.kafkio.gui.cluster.topic.actions;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.cluster.topic.messages.table.TopicMessageTable;
import com.brabevex.kafkio.gui.cluster.topic.produce.TopicProduceMessageDialogView;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.menu.Bindings2;
import ct.action.ActionBase;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProduceMessageAction extends ActionBase<ProduceMessageAction> {

	private final KafkIoServices clusterView;
	private final DialogHost dialogHost;
	private final ClusterContext clusterContext;
	/**
	 * Null means no template; the field is not final because the second constructor assigns it
	 * after chaining.
	 */
	private ConsumedRecord template;

	public ProduceMessageAction(Node node, KafkIoServices clusterView, ClusterContext clusterContext) {
		super(node);
		this.clusterView = clusterView;
		this.clusterContext = clusterContext;
		dialogHost = clusterView.getDialogHost();
		executable.bind(Bindings2.hasSelectedTopic(clusterView.getStateManager(), clusterContext));
		template = null;
	}

	public ProduceMessageAction(TopicMessageTable node, KafkIoServices clusterView, ClusterContext clusterContext, ConsumedRecord template) {
		this(node, clusterView, clusterContext);
		this.template = template;
	}

	@Override
	public void execute() {
		TopicInfo2 topicInfo;
		if ((topicInfo = clusterView.getStateManager().getSelectedTopic(clusterContext).getValue().orElse(null)) != null) {
			// A new dialog is created on every run, with the template passed as is, including
			// null.
			TopicProduceMessageDialogView view = clusterView.getObjectFactory().create(getOwner(), TopicProduceMessageDialogView.class, clusterView, clusterContext, topicInfo, template);
			dialogHost.showDialog(view);			
		} else {
			// With no selection, no dialog opens and only a warning is logged.
			log.warn("No topic selected");
		}
	}
}
